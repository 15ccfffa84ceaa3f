/*
 * Renders a tappable card 180dp high as a Box with three layers: the event image filling it, a
 * gradient from clear to 90% ink over the image, and a text column pinned to the bottom-left
 * corner. Selection changes only the border. The tap goes straight to the caller's onClick.
 */
package ai.vallera.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One event of the list: its hero image with date, city, name and claim over it; the chosen one is outlined. */
@Composable
internal fun HeroCard(event: Event, selected: Boolean, onClick: () -> Unit) {
    // The clip and the border use the same 14dp rounded shape, so the image corners and the
    // outline line up. Selected gives a 2dp accent border; otherwise it is 0.75dp hair.
    Box(
        Modifier.fillMaxWidth().height(180.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(if (selected) 2.dp else 0.75.dp, if (selected) CB.accent else CB.hair, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
    ) {
        // ".jpg" is appended here, so a heroImage of "x" reaches EventImage as "x.jpg". A null
        // heroImage stays null through the safe call.
        EventImage(event.heroImage?.plus(".jpg"), modifier = Modifier.fillMaxSize())
        // This is drawn after the image, so the darkening sits on top of it and is strongest at
        // the bottom, under the text.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(CB.ink.copy(alpha = 0f), CB.ink.copy(alpha = 0.9f)))))
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            // dateLabel is shown as it is, while city goes through tr. A middle dot joins the two.
            Kicker(event.dateLabel + " · " + tr(event.city))
            Text(tr(event.name), color = CB.paper, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The claim is capped at two lines inside the fixed card height.
            Text(tr(event.claim), color = CB.mut, fontSize = 12.sp, maxLines = 2)
        }
    }
}
