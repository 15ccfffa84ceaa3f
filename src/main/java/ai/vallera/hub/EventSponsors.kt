/*
 * Renders one small line naming the event's sponsors, separated by " · ", with 24 dp of padding
 * below.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.EventSponsors(event: Event) {
    // With an empty sponsors list, only the tr("Con ") prefix appears.
    Text(tr("Con ") + event.sponsors.joinToString(" · "), color = CB.dim,
        fontSize = 11.sp, modifier = Modifier.padding(bottom = 24.dp))
}
