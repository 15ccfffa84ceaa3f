/*
 * Draws one clickable media card, 220dp wide, with a 138dp rounded thumbnail, a centered play
 * glyph for videos and a one-line caption. A click runs a PlayMedia remembered for each media
 * item, which writes to the shared playing state.
 */
package ai.vallera.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Media strip item: thumbnail (with a play marker for videos) and caption.
 */
@Composable
internal fun MediaTile(media: Media, playing: MutableState<Pair<String, String>?>) {
    // The column and the thumbnail box both use this width, so the caption and the image line up.
    val cardWidth = 220
    // Keyed on media, so the click handler is rebuilt only when the item changes, not on every
    // recomposition.
    val onClick = remember(media) { PlayMedia(media, playing) }
    Column(Modifier.width(cardWidth.dp).clickable(onClick = onClick)) {
        Box(Modifier.width(cardWidth.dp).height(138.dp).clip(RoundedCornerShape(10.dp))) {
            // Videos show their poster's file and URL. Every other kind shows the media's own file
            // and URL.
            EventImage(if (media.kind == "video") media.posterFile else media.file,
                if (media.kind == "video") media.poster else media.url,
                Modifier.fillMaxSize())
            if (media.kind == "video") {
                Text("\u25b6", Modifier.align(Alignment.Center), color = CB.paper, fontSize = 22.sp)
            }
        }
        Text(tr(media.caption), color = CB.mut, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
