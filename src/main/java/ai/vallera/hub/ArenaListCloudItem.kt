/*
 * Renders one cloud-capture row of a lazy list by index. It reads from the session whether the
 * capture is already stored locally and its cloud download progress, then wraps the content in a
 * clickable panel that hands the capture to onStream.
 */
package ai.vallera.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Item content for one cloud capture of the arena list.
internal class ArenaListCloudItem(
    private val items: List<CloudCapture>,
    private val session: Session,
    private val onStream: Function1<CloudCapture, Unit>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val capture = items[index]
        val has = session.captures.has(capture.id)
        val prog = session.downloadingCloud[capture.id]
        // The click lambda is remembered per onStream and capture, so recompositions reuse it
        // until either changes.
        Panel(
            modifier = Modifier.clickable(
                onClick = remember(onStream, capture) { { onStream(capture) } },
            ),
        ) {
            CloudCaptureContent(
                prog = prog,
                local = has,
                capture = capture,
                onStream = onStream,
                session = session,
            ).invoke(this)
        }
    }
}
