package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DrawItem(
    private val items: List<Draw>,
    private val event: Event,
    private val robotSheet: MutableState<Pilot?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val draw = items[index]
        // Draws whose code does not start with "W1" get a hot panel; the match is case-sensitive.
        Panel(hot = !draw.code.startsWith("W1")) {
            with(EventDetailRobotsPanel(draw, event, robotSheet)) { Content() }
        }
    }
}
