/*
 * Renders one chapter as a lazy-list item: its kicker, a bold 20sp title and 13sp muted body text,
 * each string passed through tr before display.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ChapterItem(

    private val ch: Chapter,

) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Kicker(tr(ch.kicker))
        Text(tr(ch.title), color = CB.paper, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
        Text(tr(ch.text), color = CB.mut, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
