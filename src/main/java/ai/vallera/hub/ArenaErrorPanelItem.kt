/*
 * Lazy-list item showing the stored error text, 12 sp and paper-coloured, inside a panel drawn
 * with hot = true.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ArenaErrorPanelItem(private val e: String) {

    @Composable fun invoke(scope: LazyItemScope) {
        Panel(hot = true) { Text(e, color = CB.paper, fontSize = 12.sp) }
    }
}
