/*
 * Draws a session's organizer content inside a non-highlighted Panel as one lazy-list item,
 * passing the winner and the shared issuing and declaring flags straight through.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Event detail list item: wraps the session body in a [Panel].
 */
internal class EventDetailPanel(

    private val session: Session,

    private val winner: String?,

    private val issuing: MutableState<Boolean>,

    private val declaring: MutableState<Boolean>,

) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Panel(false) { EventOrganizerContent(session, winner, issuing, declaring).invoke(this) }
    }
}
