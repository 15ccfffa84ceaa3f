package ai.vallera.hub

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Sube la foto del robot (convertida a JPEG) y muestra el resultado en el estado de la foto.
 */
internal suspend fun uploadProfilePhoto(
    context: Context,
    uri: Uri,
    session: Session,
    photoStatus: MutableState<String>,
) {
    // Set first so the status changes before the JPEG conversion and upload run.
    photoStatus.value = tr("Subiendo la foto\u2026")
    val jpeg = jpegFromUri(context, uri)
    photoStatus.value = if (jpeg == null) {
        tr("No se pudo subir la foto.")
    } else {
        val failure = session.uploadRobotPhoto(jpeg)
        // A null failure means success; conversion and upload failures show the same message.
        if (failure == null) tr("Foto publicada.") else tr("No se pudo subir la foto.")
    }
}
