package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * List item for one chapter: kicker pill, bold 20sp title, then muted 13sp body, each key passed
 * through tr first.
 */
internal class ChapterItem(

    private val ch: Chapter,

) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
      `$this$item`: LazyItemScope,
      `$composer`: Composer,
      `$changed`: Int,
  ) {
    // With no changed input and a skipping composer, the three texts are reused as they are.
    if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1183601445, `$changed`, -1, "ai.vallera.hub.EventDetail.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EventsScreen.kt:317)")
      }
      Kicker(pill = tr(key = ch.kicker), modifier = null, composer = `$composer`, changed = 0, mask0 = 0x2)
      // Title and body keep explicit line heights, 24sp and 18sp, so wrapped lines stay evenly
      // spaced.
      Text(text = tr(key = ch.title), modifier = null, color = CB.paper, fontSize = 20.sp,
          fontStyle = null, fontWeight = FontWeight.Bold, fontFamily = null, letterSpacing = 0L,
          textDecoration = null, textAlign = null, lineHeight = 24.sp, overflow = 0, softWrap
          = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer =
          `$composer`, changed = 0x30c00, mask0 = 0x6, mask1 = 0x1fbd2)
      Text(text = tr(key = ch.text), modifier = null, color = CB.mut, fontSize = 13.sp,
          fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration
          = null, textAlign = null, lineHeight = 18.sp, overflow = 0, softWrap = false, maxLines
          = 0, minLines = 0, onTextLayout = null, style = null, composer = `$composer`, changed
          = 0xc00, mask0 = 0x6, mask1 = 0x1fbf2)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
