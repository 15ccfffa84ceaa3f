/*
 * Sends the calibration screen's settings to the recorder as one keyed map, then writes a
 * translated result message into the shared text state.
 */
package ai.vallera.hub

import androidx.compose.runtime.MutableState

internal suspend fun applySettings(
    session: Session, auto: Boolean, laser: Float, depth: Float,
    streamDec: Int, recDec: Int, pointFps: Int, fps: Int, hdmi: Boolean,
    msg: MutableState<String>,
) {
    runCatching {
        // runCatching catches any exception from postSettings, so the caller never sees it; the
        // exception's message appears in msg instead.
        session.recorder.postSettings(
            mapOf(
                "auto_exposure" to auto, "laser_power" to laser,
                "max_depth_m" to depth, "stream_decimation" to streamDec,
                "record_decimation" to recDec, "record_point_fps" to pointFps,
                "stream_fps" to fps, "hdmi" to hdmi
            )
        )
        // This translated confirmation is the block's result, and it becomes msg only on success.
        tr("Aplicado.")
    }.onSuccess { msg.value = it }
        .onFailure { msg.value = tr("No se pudo: {0}", it.message) }
}
