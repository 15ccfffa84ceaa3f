/*
 * Stores each emitted bitmap as the session's latest frame, replacing the previous one.
 */
package ai.vallera.hub

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

internal class FrameCollector(private val session: Session) : FlowCollector<Bitmap> {
    override suspend fun emit(value: Bitmap) {
        session.frame = value
    }
}
