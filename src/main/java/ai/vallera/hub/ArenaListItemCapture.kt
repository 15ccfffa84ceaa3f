/*
 * Renders one capture row of a lazy list by index. It reads from the session whether the capture
 * is stored locally and its download progress, and shows both in a clickable panel.
 */
package ai.vallera.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Item content for one capture of the arena list.
internal class ArenaListItemCapture(
    private val items: List<Capture>,
    private val session: Session,
    private val menuRemote: MutableState<Capture?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val capture = items[index]
        val has = session.captures.has(capture.id)
        val prog = session.downloading[capture.id]
        // A click writes this capture into the shared menuRemote state for other code to observe.
        // The lambda is remembered per capture.
        Panel(
            modifier = Modifier.clickable(
                onClick = remember(capture) { { menuRemote.value = capture } },
            ),
        ) {
            ArenaCaptureDetailPanel(
                capture = capture,
                prog = prog,
                have = has,
                session = session,
            ).invoke(this)
        }
    }
}
