/*
 * Shows the message string e as-is inside a Panel whose first argument is true; the message is not
 * passed through tr.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ErrorPanelContent(private val e: String) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Panel(true) {
            Text(
                text = e,
                color = CB.paper,
                fontSize = 12.sp
            )
        }
    }
}
