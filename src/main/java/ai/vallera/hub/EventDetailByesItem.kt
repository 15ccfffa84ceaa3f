/*
 * Places the byes panel inside a Panel, as the content of one lazy-list item.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EventDetailByesItem(private val byes: List<Draw>) {
@Composable
fun LazyItemScope.Content() {
    Panel { EventDetailByesPanel(byes).run { Content() } }
}
}
