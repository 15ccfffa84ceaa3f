/*
 * Renders an event's date and venue on one accent-coloured line, with its lead text below.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.EventMeta(event: Event) {
    // Only the venue goes through tr; dateLabel is shown as it is.
    Text(event.dateLabel + " · " + tr(event.venue), color = CB.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Text(tr(event.lead), color = CB.mut, fontSize = 13.sp, lineHeight = 18.sp)
}
