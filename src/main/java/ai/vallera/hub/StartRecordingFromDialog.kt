/*
 * Starts recording from the dialog fields and closes the dialog only when the returned error is
 * null.
 */
package ai.vallera.hub

import androidx.compose.runtime.MutableState

internal suspend fun startRecordingFromDialog(
    session: Session,
    onClose: () -> Unit,
    title: MutableState<String>,
    event: MutableState<String>,
    a: MutableState<String>,
    b: MutableState<String>,
    err: MutableState<String?>,
) {
    // Blank a and b fields are sent as a dash, while title and event are only trimmed.
    err.value = session.startRecording(
        title.value.trim(), event.value.trim(), a.value.trim().ifEmpty { "—" }, b.value.trim().ifEmpty { "—" },
    )
    if (err.value == null) onClose()
}
