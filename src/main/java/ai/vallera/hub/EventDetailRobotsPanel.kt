/*
 * Shows one draw as a row: robot A, the draw code above the word "contra", then robot B. The
 * draw's note can follow underneath. Tapping either robot stores the chosen pilot in the shared
 * robotSheet state.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The two robots that meet in the draw, side by side. Tapping either one opens the robot sheet via
 * [robotSheet].
 */
internal class EventDetailRobotsPanel(
    private val draw: Draw,
    private val event: Event,
    private val robotSheet: MutableState<Pilot?>,
) {
@Composable
fun ColumnScope.Content() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both robot cells take weight 1, so they split the width left beside the fixed 56 dp
        // middle column.
        DrawRobot(event, draw.robotA, false, Modifier.weight(1f), onClick = { robotSheet.value = it })
        Column(Modifier.width(56.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top) {
            Text(draw.code, color = CB.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
            Text("contra", color = CB.dim, fontSize = 10.sp)
        }
        // A draw without robotB still shows its cell, with an empty name passed in.
        DrawRobot(event, draw.robotB ?: "", true, Modifier.weight(1f), onClick = { robotSheet.value = it })
    }
    // First-round draws only show their note when it mentions a reserve.
    if (!draw.code.startsWith("W1") || draw.note.lowercase().contains("reserv")) {
        // Example: code "W1-4" with note "Reserva A" shows, because the match ignores case; "W1-4"
        // with any other note is hidden; a code such as "W2-1" always shows.
        Text(tr(draw.note), modifier = Modifier.padding(top = 6.dp), color = CB.mut, fontSize = 10.sp)
    }
}
}
