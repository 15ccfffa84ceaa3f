/*
 * Copies one capture's video from the recorder into local storage as a Bout, publishing progress
 * through session.downloading and reporting failures through session.linkError.
 */
package ai.vallera.hub

import kotlinx.coroutines.CancellationException

internal suspend fun downloadCapture(session: Session, capture: Capture) {
    val bout = Bout(
        id = capture.id,
        title = capture.title,
        event = capture.event,
        date = capture.recordedAt,
        robotA = capture.robotA,
        robotB = capture.robotB,
        durationSeconds = capture.durationSeconds,
        sizeBytes = capture.videoBytes,
        origin = tr("Descargado de {0}", session.status?.name ?: tr("el Recorder")),
    )

    // Registering the id at 0 marks it as in progress before the transfer starts; a new map is
    // assigned on each change.
    session.downloading = session.downloading + (capture.id to 0f)

    try {
        session.recorder.downloadVideo(capture.id, session.captures.videoFile(bout)) { f ->
            session.downloading = session.downloading + (capture.id to f)
        }
        // The bout is listed only after the whole video has arrived.
        session.captures.add(bout)
        session.bouts = session.captures.bouts
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a download error.
        throw e
    } catch (e: Exception) {
        session.linkError = tr("No se pudo descargar: {0}", e.message)
    } finally {
        // The capture is no longer in progress, whether it succeeded, failed or was cancelled.
        session.downloading = session.downloading - capture.id
    }
}
