/*
 * Builds one full-width row: a kicker with the robot count, the user's points and a pill-shaped
 * refresh control that reloads the event through loadEventDetail. All data comes from the
 * constructor, so the row shows whatever participants, session and event the caller passed at
 * construction.
 */
package ai.vallera.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Header row for the pool section, drawn as a lazy list item through [invoke].
 */
internal class EventPoolRow(
    val participants: List<Pilot>, val session: Session, val scope: CoroutineScope, val event: Event,
) {
    @Composable fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is participants.size of the list passed in, so eight pilots reads as eight
            // robots.
            Kicker(tr("La quiniela · {0} robots", participants.size))
            // Takes all leftover width, pushing the points text and refresh pill to the row's end
            // while the kicker keeps its natural width.
            Spacer(Modifier.weight(1f))
            Text(
                tr("Tus puntos: {0}", session.points),
                color = CB.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                tr("Actualizar"),
                color = CB.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .background(CB.panelHot, RoundedCornerShape(50))
                    .clickable { scope.launch { loadEventDetail(session, event) } }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
        }
    }
}
