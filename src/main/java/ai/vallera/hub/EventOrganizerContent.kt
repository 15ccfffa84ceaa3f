/*
 * Renders the organizer controls for an event inside a column: a kicker with the user's role
 * label, a guidance text and two accent buttons. Neither button acts by itself; each only sets a
 * caller-owned MutableState flag (issuing or declaring) to true, and the caller decides what that
 * flag shows and when to reset it.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EventOrganizerContent(
    val session: Session, val winner: String?, val issuing: MutableState<Boolean>,
    val declaring: MutableState<Boolean>,
) {
    @Composable fun invoke(columnScope: ColumnScope) {
        Kicker(tr("Organización · {0}", session.me.role.label))
        Text(
            tr(
                "Los Warriors con ficha aparecen aquí, y también tú si dices con qué robot vienes. Mantén pulsado un robot para editar su ficha o sacarlo del evento (un Warrior vuelve a User; la organización sólo sale del plantel).",
            ),
            color = CB.mut,
            fontSize = 11.sp,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        AccentButton(tr("Emitir un código de Warrior para este evento")) {
            issuing.value = true
        }
        Spacer(Modifier.height(6.dp))
        // The label depends on winner: null asks to declare the champion and settle the pool,
        // otherwise it shows the current champion with a change option; both set declaring, so
        // changing a winner reuses the declare flow.
        AccentButton(
            if (winner == null) {
                tr("Declarar el campeón y liquidar la quiniela")
            } else {
                tr("Campeón: {0} · cambiar", winner)
            },
        ) { declaring.value = true }
    }
}
