/*
 * Lazy-list item drawing the session's RecorderCard. The card's callback sets recordSheet to true,
 * and nothing here resets it to false.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ArenaRecorderCardItem(
    private val session: Session,
    private val recordSheet: MutableState<Boolean>,
) {

    @Composable fun invoke(scope: LazyItemScope) {
        RecorderCard(session) { recordSheet.value = true }
    }
}
