package ai.vallera.hub

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

/** Plays a video: a `file://` bout, a `file:///android_asset/…` clip or an http(s) link. */
@Composable
fun VideoDialog(uri: String, title: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The player can't open asset URIs, so a bundled clip is copied to the cache first.
    val source = remember(uri) {
        val asset = uri.removePrefix("file:///android_asset/")
        if (asset == uri) Uri.parse(uri)
        else Uri.fromFile(File(context.cacheDir, asset.replace("/", "_")).apply {
            if (!exists()) context.assets.open(asset).use { input -> outputStream().use { input.copyTo(it) } }
        })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(tr("Cerrar")) } },
        title = { Text(title, color = CB.paper) },
        text = {
            AndroidView({ ctx ->
                VideoView(ctx).apply {
                    setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                    setVideoURI(source)
                    start()
                }
            }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        },
        containerColor = CB.panel,
    )
}
