/*
 * Draws the header of the cloud captures section as lazy list content: a title row with the
 * capture count and a refresh pill, a status line, and a hint shown only when captures exist.
 * Every part reads session.cloudCaptures or session.cloudCapturesAt when it composes. Tapping the
 * pill launches session.loadCaptures(force = true) in the given scope. The launched coroutine is
 * not awaited, and each tap starts its own.
 */
package ai.vallera.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloudSectionHeader(private val session: Session, private val scope: CoroutineScope) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The capture count is passed to tr as the argument for the {0} slot.
            Kicker(tr("En la nube · {0}", session.cloudCaptures.size))
            // The weighted spacer takes all leftover width, which pushes the refresh pill to the
            // right end of the row.
            Spacer(modifier = Modifier.weight(1f))
            // Modifier order matters here: background and clickable come before padding, so both
            // the pill colour and the tap area cover the padded region. RoundedCornerShape(50)
            // rounds each corner by 50 percent, which gives a pill shape. The onClick lambda is
            // remembered on scope and session, so it is rebuilt only when either one changes.
            Text(
                modifier = Modifier
                    .background(CB.panelHot, RoundedCornerShape(50))
                    .clickable(
                        // Reloads the cloud capture list in the background
                        onClick = remember(scope, session) { { scope.launch { session.loadCaptures(force = true) } } }
                    )
                    .padding(10.dp, 5.dp),
                text = tr("Actualizar"),
                color = CB.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // A cloudCapturesAt of 0L selects the searching text; any other value is formatted by
        // agoLabel and inserted into the {0} slot.
        Text(
            text = if (session.cloudCapturesAt == 0L) tr("S3 · Singapur · buscando…") else tr(
                "S3 · Singapur · {0} · pulsa Actualizar",
                agoLabel(session.cloudCapturesAt)
            ),
            color = CB.dim,
            fontSize = 10.sp
        )
        // The streaming hint appears only once at least one cloud capture is listed.
        if (!session.cloudCaptures.isEmpty()) {
            Text(
                text = tr("Toca para verlo en streaming · el vídeo se baja en segundos; la nube de puntos se ve en la app de iPhone"),
                color = CB.dim,
                fontSize = 10.sp
            )
        }
    }
}
