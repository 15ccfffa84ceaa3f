/*
 * Draws an event's hero banner: a 220 dp tall box with 14 dp rounded corners holding the event
 * image and, only when heroClip is non-empty, a pill button in the bottom-right corner that starts
 * the clip by writing into the shared playing state.
 */
package ai.vallera.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope

@Composable
internal fun LazyItemScope.EventHero(event: Event, playing: MutableState<Pair<String, String>?>) {
    Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(14.dp))) {
        // A null heroImage stays null; otherwise it gets a .jpg suffix. Upcoming events are fitted
        // whole, and all others are cropped to fill the box.
        EventImage(event.heroImage?.plus(".jpg"), modifier = Modifier.fillMaxSize(),
            contentScale = if (event.isUpcoming) ContentScale.Fit else ContentScale.Crop)
        if (!event.heroClip.isNullOrEmpty()) {
            Box(Modifier.align(Alignment.BottomEnd).padding(10.dp).background(CB.accent, RoundedCornerShape(50))
                .clickable { playing.value = ("file:///android_asset/events/" + event.heroClip + ".mp4") to event.claim }
                .padding(horizontal = 10.dp, vertical = 5.dp)) {
                Text(tr("▶ clip"), color = CB.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
