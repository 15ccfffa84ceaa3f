/*
 * Shows the user's own profile for this event in a highlighted panel: a headline chosen from robot
 * and role, optional details text and an edit button. The button only sets the caller-owned
 * editProfile flag to true; editing itself happens elsewhere.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EventProfilePanel(
    val session: Session, val editProfile: MutableState<Boolean>,
) {
    @Composable fun invoke(itemScope: LazyItemScope) {
        Panel(hot = true) {
            Kicker(tr("Tu ficha en este evento"))
            // Three cases: empty robot and role WARRIOR gives a prompt to name a robot, empty
            // robot with any other role gives the organizer invitation, and a set robot gives
            // robot then name, e.g. robot Bolt and name Dee shows Bolt · Dee.
            val headline =
                if (session.me.robot.isEmpty()) {
                    if (session.me.role == Role.WARRIOR) {
                        tr("Todavía no has dicho con qué robot vienes.")
                    } else {
                        tr(
                            "Organizas; si además compites, di con qué robot vienes y saldrás en el plantel.",
                        )
                    }
                } else {
                    "${session.me.robot} · ${session.me.name}"
                }
            Text(
                headline,
                color = CB.paper,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            // Skipped when details is empty, so no blank line sits above the spacer.
            if (session.me.details.isNotEmpty()) {
                Text(session.me.details, color = CB.mut, fontSize = 12.sp)
            }
            Spacer(Modifier.height(6.dp))
            AccentButton(tr("Editar mi ficha, detalles y comentarios")) {
                editProfile.value = true
            }
        }
    }
}
