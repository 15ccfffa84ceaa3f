/*
 * Draws EventDetailContent inside a Panel that is highlighted once a winner exists, passing every
 * constructor field through unchanged.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EventWinnerPanel(
    val winner: String?, val session: Session, val event: Event, val bets: CloudBets?, val pool: Int,
    val fav: String?,
) {
    @Composable fun invoke(itemScope: LazyItemScope) {
        Panel(winner != null) {
            EventDetailContent(winner, session, event, bets, pool, fav).invoke(this)
        }
    }
}
