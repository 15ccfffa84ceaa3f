package ai.vallera.hub

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.io.File

/**
 * An event's image: a file bundled under `assets/events/` first, else the URL. A `warrior:…` URL is
 * a photo in the cloud, fetched and cached through [Session.warriorPhoto].
 */
@Composable
fun EventImage(file: String?, url: String? = null, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val session: Session = viewModel()
    val warrior by produceState<File?>(null, url) {
        if (file == null && url?.startsWith("warrior:") == true) value = session.warriorPhoto(url)
    }
    val model: Any? = when {
        file != null -> "file:///android_asset/events/$file"
        url?.startsWith("warrior:") == true -> warrior
        else -> url?.ifEmpty { null }
    }
    AsyncImage(model, null, modifier.background(CB.panel), contentScale = contentScale)
}
