/*
 * Adds three stacked texts to the caller's column: a heading, the names from every bye draw, and a
 * line on how losses and byes count.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lists the robots that skip the first round, with a note on how byes and losses count.
 */
internal class EventDetailByesPanel(private val byes: List<Draw>) {
@Composable
fun ColumnScope.Content() {
    Text(tr("Pasan directos a la segunda ronda"), color = CB.paper, fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold)
    // Only robotA is read from each bye draw, and names are joined with a middle dot, so an empty
    // list gives an empty line.
    Text(byes.joinToString(" · ") { it.robotA }, color = CB.mut, fontSize = 11.sp)
    Text(
        tr("Una derrota manda a la repesca; dos, eliminan. Los pases directos no cuentan como victoria."),
        modifier = Modifier.padding(top = 2.dp), color = CB.dim, fontSize = 10.sp,
    )
}
}
