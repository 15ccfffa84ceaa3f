/*
 * Renders list entry i as a BoutRow, with callbacks that pass the bout to onOpen or store it in
 * menuBoutDelegate.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ArenaItemsContent12(
    private val items: List<Any?>,
    private val session: Session,
    private val onOpen: Function1<Bout, Unit>,
    private val menuBoutDelegate: MutableState<Bout?>
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int
    ) {
        // Throws if the entry at i is not a Bout.
        val bout = items[i] as Bout
        BoutRow(
            session,
            bout,
            remember(onOpen, bout) { { onOpen(bout) } },
            remember(bout) { { menuBoutDelegate.value = bout } })
    }
}
