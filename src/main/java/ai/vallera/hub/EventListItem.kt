/*
 * Renders the event at index as a HeroCard, marked selected when its slug equals selected, so a
 * null selected marks no card.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class EventListItem(
    private val items: List<Event>,
    private val selected: String?,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        val isSelected = e.slug == selected
        // Keyed on onSelect and e, so the same click handler is reused across recompositions until
        // either changes.
        val onClick = remember(onSelect, e) { SelectEvent(onSelect, e) }
        HeroCard(
            event = e,
            selected = isSelected,
            onClick = onClick,
        )
    }
}
