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
    val t = title.value.trim()
    val ev = event.value.trim()
    // Blank participant names become a dash. Title and event are only trimmed, so they may be
    // empty.
    val al = a.value.trim().ifEmpty { "—" }
    val bl = b.value.trim().ifEmpty { "—" }
    err.value = session.startRecording(t, ev, al, bl)
    // Closes only when startRecording returned null. Otherwise the message stays in err.
    if (err.value == null) onClose()
}
