/*
 * Stops recording and stores any returned message in the session's linkError.
 */
package ai.vallera.hub

internal suspend fun stopRecordingFromCard(session: Session) {
    val msg = session.stopRecording()
    if (msg != null) session.linkError = msg
}
