package ai.vallera.hub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a picked image and writes it as a JPEG in the cache; null when it can't be read. */
internal suspend fun jpegFromUri(context: Context, uri: Uri): File? = withContext(Dispatchers.IO) {
    runCatching {
        val bitmap = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
        File(context.cacheDir, "photo-${System.currentTimeMillis()}.jpg").apply {
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }
    }.getOrNull()
}
