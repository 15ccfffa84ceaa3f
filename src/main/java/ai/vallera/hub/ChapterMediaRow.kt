/*
 * Shows a chapter's media as a horizontal lazy row with 10 dp between items, passing each
 * MediaTile the shared playing state.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ChapterMediaRow(
    chapter: Chapter,
    playing: MutableState<Pair<String, String>?>,
) {
    val chapterMedia = chapter.media
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each tile is keyed by its file, or by its url when file is null, so these keys must be
        // unique within one chapter.
        items(
            chapterMedia,
            key = { it.file ?: it.url },
        ) { item ->
            MediaTile(media = item, playing = playing)
        }
    }
}
