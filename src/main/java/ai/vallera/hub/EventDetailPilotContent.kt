package ai.vallera.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * One participant: photo, robot, pilot and role, the winner / favourite / mine marks and, while the
 * event is to come, the points on the robot, their share of the pool and the odds.
 */
@Composable
internal fun EventDetailPilotContent(
    p: Pilot, winner: Boolean, fav: String, points: Int, session: Session, event: Event, mine: Boolean, pool: Int,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        EventImage(p.photoFile, p.photo, Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(p.robot.uppercase(), color = CB.paper, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                if (winner) Tag(tr("Campeón"), active = true)
                if (fav.equals(p.robot, ignoreCase = true)) Tag(tr("Favorito"))
                if (mine) Tag(tr("Tú"))
            }
            Text(
                listOfNotNull(p.pilot, (p.rankLabel ?: p.role)?.let { tr(it) }).filter { it.isNotEmpty() }.joinToString(" · "),
                color = CB.mut, fontSize = 11.sp, maxLines = 1,
            )
            p.details?.let { Text(it, color = CB.dim, fontSize = 11.sp, maxLines = 2) }
        }
        if (event.isUpcoming) Column(horizontalAlignment = Alignment.End) {
            Text(tr("{0} pts", points), color = CB.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
            Text(
                "${(ShareFraction(pool, points)() * 100).roundToInt()} % · ×${"%.1f".format(session.events.odds(event.slug, p.robot))}",
                color = CB.dim, fontSize = 10.sp, fontFamily = mono,
            )
        }
    }
}

/** One side of a draw bout: the robot's photo and name, mirrored on the right; a tap opens its card. */
@Composable
internal fun DrawRobot(event: Event, name: String, right: Boolean, modifier: Modifier, onClick: (Pilot) -> Unit) {
    val pilot = event.pilots.firstOrNull { robotKey(it.robot) == robotKey(name) } ?: Pilot(robot = name)
    val photo = @Composable { EventImage(pilot.photoFile, pilot.photo, Modifier.size(40.dp).clip(CircleShape)) }
    Row(
        modifier.clickable { onClick(pilot) },
        horizontalArrangement = Arrangement.spacedBy(8.dp, if (right) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!right) photo()
        Column(horizontalAlignment = if (right) Alignment.End else Alignment.Start) {
            Text(name.uppercase(), color = CB.paper, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(pilot.pilot, color = CB.mut, fontSize = 10.sp, maxLines = 1)
        }
        if (right) photo()
    }
}
