/*
 * Renders an event's city as a Kicker above its claim, shown as a bold 26 sp title.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.EventTitle(event: Event) {
    Kicker(tr(event.city))
    Text(tr(event.claim), color = CB.paper, fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
}
