package ai.vallera.hub

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

// Stream errors are swallowed; the stream simply ends.
internal suspend fun handleStreamError(collector: FlowCollector<Bitmap>, e: Throwable) {}
