package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

/**
 * Event detail list item: wraps the session body in a [Panel].
 */
internal class EventDetailPanel(

    private val session: Session,

    private val winner: String,

    private val issuing: MutableState<Boolean>,

    private val declaring: MutableState<Boolean>,

) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
      `$this$item`: LazyItemScope,
      `$composer`: Composer,
      `$changed`: Int,
  ) {
    // When the 0x11 bits of $changed equal 0x10, no input changed, so a skipping composer keeps
    // the previous output instead of rebuilding the panel.
    if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1551241589, `$changed`, -1, "ai.vallera.hub.EventDetail.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EventsScreen.kt:276)")
      }
      // The body is wrapped under a fixed key so Panel receives the same content lambda across
      // recompositions; tilt stays off for detail items.
      Panel(tilt = false, modifier = null, content = rememberComposableLambda(1721572626, true, EventDetailPanelBody(
          session = session, winner = winner, issuing = issuing, declaring = declaring), `$composer`, 54), composer = `$composer`, changed = 0x180, mask0 = 0x3)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
