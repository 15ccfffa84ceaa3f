/*
 * Renders the pilot at index inside a Panel and hands EventDetailPilotContent the derived points,
 * winner flag and ownership along with the values the row was built with. The click handlers are
 * built from the pilot and the shared robotSheet or menuPilot state.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class PilotItem(
    private val items: List<Pilot>,
    private val totals: Map<String, Int>,
    private val winner: String?,
    private val session: Session,
    private val robotSheet: MutableState<Pilot?>,
    private val menuPilot: MutableState<Pilot?>,
    private val fav: String,
    private val event: Event,
    private val pool: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // A robot with no entry in totals under robotKey(p.robot) counts as 0 points.
        val points = totals[robotKey(p.robot)] ?: 0
        // The match ignores case, so "Alpha" and "ALPHA" both win; a null winner means no pilot
        // does.
        val isWinner = winner != null && winner.equals(p.robot, ignoreCase = true)
        val mine = session.isMine(p)
        // Tap opens the robot sheet, long press opens the pilot menu.
        val onOpen = remember(p) { OpenRobotSheet(p, robotSheet) }
        // Both handlers are keyed only on p, so they are rebuilt when the pilot changes.
        val onLong = remember(p) { OpenPilotMenu(p, menuPilot) }
        // The winning pilot's panel is the one rendered hot.
        Panel(
            hot = isWinner,
            modifier = Modifier.androidxCombinedClickable(onOpen, onLong),
        ) {
            EventDetailPilotContent(p, isWinner, fav, points, session, event, mine, pool)
        }
    }
}
