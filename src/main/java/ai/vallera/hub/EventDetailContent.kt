/*
 * Renders the pool section of an event detail as a composable content lambda over a ColumnScope.
 * The caller computes every input up front: the declared winner, the session, the event, the cloud
 * bet snapshot (nullable), the pool total and the favourite. Control splits once on whether a
 * winner exists. In the open branch, the user's stakes and odds are read from session.events by
 * event.slug, while the bettor count and ranking come only from the bets snapshot. The class holds
 * no mutable state, so each composition reads session.events again.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong

/**
 * Pool panel of the event detail. Once a champion is declared it shows the winner
 * and whether the pool was settled. Until then it shows the points in the pool,
 * the public favourite and the number of bettors, the pool ranking from the cloud,
 * and the user's own stakes grouped by robot with their possible payout.
 */
class EventDetailContent(
    private val winner: String?,
    private val session: Session,
    private val event: Event,
    private val bets: CloudBets?,
    private val pool: Int,
    private val fav: String?,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
            // A non-null winner overrides all pool data, so stakes, odds and ranking are not shown
            // once a champion is declared.
            if (winner != null) {
                Kicker(tr("Campeón declarado"))
                Text(
                    winner.uppercase(), color = CB.paper, fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                )
                // Whether the user placed any bet on this event picks the message: with bets it
                // says winnings are already in their points, without them only that the pool is
                // closed.
                Text(
                    if (session.events.bets(event.slug).isNotEmpty())
                        tr("La quiniela está liquidada: lo que ganaste ya está en tus puntos.")
                    else tr("La quiniela está cerrada."),
                    color = CB.mut, fontSize = 12.sp,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The pool total is printed as passed in, and the ranking percentages below
                    // divide by this same value.
                    Stat(pool.toString(), tr("puntos en la bolsa"))
                    Column(Modifier.weight(1f)) {
                        // Falls back to an em dash when no favourite was given; maxLines = 1 stops
                        // a long name from wrapping the row.
                        Text(
                            fav ?: "—", color = CB.paper, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, maxLines = 1,
                        )
                        Text(tr("favorito del público"), color = CB.mut, fontSize = 10.sp)
                    }
                    // The bettor count exists only in the cloud snapshot, so this column is
                    // dropped when bets is null.
                    if (bets != null) Column(horizontalAlignment = Alignment.End) {
                        Text(
                            bets.bettors.toString(), color = CB.paper, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(tr("apostantes"), color = CB.mut, fontSize = 10.sp)
                    }
                }
                // The ranking needs a snapshot with rows. The offline notice appears only for a
                // cloud session with no snapshot, so a snapshot with an empty ranking, or a
                // session without cloud, shows neither.
                if (bets != null && bets.ranking.isNotEmpty()) {
                    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = CB.hair)
                    Kicker(tr("Clasificación de la quiniela"))
                    // Lists at most the first five rows in the snapshot's order, numbered from 1.
                    bets.ranking.take(5).forEachIndexed { i, row ->
                        Row(
                            Modifier.fillMaxWidth().padding(top = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only first place gets the accent colour.
                            Text(
                                "${i + 1}", modifier = Modifier.width(18.dp),
                                color = if (i == 0) CB.accent else CB.dim, fontSize = 11.sp,
                                fontWeight = FontWeight.Bold, fontFamily = mono,
                            )
                            Text(
                                row.robot.uppercase(), Modifier.weight(1f),
                                color = CB.paper, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // Share of the pool is rounded to the nearest whole percent; for
                            // example, 250 points in a pool of 1,000 gives 25. A pool of 0 prints
                            // 0 rather than dividing by zero.
                            Text(
                                tr(
                                    "{0} pts · {1} %", row.points,
                                    if (pool > 0) (row.points * 100.0 / pool).roundToLong() else 0L,
                                ),
                                color = CB.mut, fontSize = 11.sp, fontFamily = mono,
                            )
                        }
                    }
                } else if (session.hasCloud && bets == null) {
                    Text(
                        tr("Sin conexión: la bolsa es la misma para todos y se actualiza al recuperar la red."),
                        modifier = Modifier.padding(top = 6.dp),
                        color = CB.dim, fontSize = 10.sp,
                    )
                }
                // Shown whenever a snapshot exists, even with an empty ranking, with the
                // snapshot's age from agoLabel.
                bets?.let {
                    Text(
                        tr("La bolsa es la de la nube · {0} · se renueva sola", agoLabel(it.updated)),
                        modifier = Modifier.padding(top = 6.dp),
                        color = CB.dim, fontSize = 10.sp,
                    )
                }
                // Shown only when the user competes and has a non-empty robot name.
                if (session.competes && session.me.robot.isNotEmpty()) {
                    Text(
                        tr("Compites con {0}: puedes apostar por cualquiera menos por ti.", session.me.robot),
                        modifier = Modifier.padding(top = 4.dp),
                        color = CB.dim, fontSize = 10.sp,
                    )
                }
                // These stakes come from the session's own event store for this slug, not from the
                // cloud snapshot.
                val list = session.events.bets(event.slug)
                if (list.isEmpty()) {
                    Text(
                        tr("Toca un robot para ver su ficha y apostar. Empiezas con 1.000 puntos; sin dinero, sin premio: por el honor."),
                        modifier = Modifier.padding(top = 8.dp),
                        color = CB.mut, fontSize = 12.sp,
                    )
                } else {
                    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = CB.hair)
                    // Bets whose robot names map to the same robotKey merge into one row, with
                    // their points summed.
                    list.groupBy { robotKey(it.robot) }.forEach { (_, group) ->
                        val stake = group.sumOf { it.points }
                        // The displayed name and the odds lookup both use the first bet's
                        // spelling, not the key.
                        val name = group.first().robot
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Text(name.uppercase(), color = CB.paper, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.weight(1f))
                            // Possible payout is the summed stake times the robot's current odds,
                            // truncated by toInt: 150 points at odds 2.4 shows 360, and at 1.99
                            // shows 298, since 298.5 drops its fraction.
                            Text(
                                tr(
                                    "{0} pts → si gana, {1}", stake,
                                    (stake * session.events.odds(event.slug, name)).toInt(),
                                ),
                                color = CB.mut, fontSize = 11.sp, fontFamily = mono,
                            )
                        }
                    }
                    // Explains that the payouts above shift as others bet, because the pool is
                    // split among the winners.
                    Text(
                        tr("Lo que paga cada robot cambia con lo que apuesten los demás: la bolsa se reparte entre quienes acierten."),
                        modifier = Modifier.padding(top = 6.dp),
                        color = CB.dim, fontSize = 10.sp,
                    )
                }
            }
    }
}
