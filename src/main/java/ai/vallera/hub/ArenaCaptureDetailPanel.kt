/*
 * Composable detail panel for one capture: title, the two robots and event, then recording time,
 * duration and size, and finally either a progress bar or a download button. The scope argument
 * goes unused.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ArenaCaptureDetailPanel(private val capture: Capture, private val prog: Float?, private val have: Boolean, private val session: Session) {

    @Composable fun invoke(scope: ColumnScope) {
        Text(capture.title, color = CB.paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("${capture.robotA} · ${capture.robotB} · ${capture.event}",
            color = CB.mut, fontSize = 11.sp, maxLines = 1)
        // take(16) keeps the first 16 characters and the T becomes a space, so a text shaped like
        // an ISO date-time shows date, hours and minutes without seconds.
        Text("${capture.recordedAt.take(16).replace("T", " ")} · ${fmtSeconds(capture.durationSeconds)} · ${fmtBytes(capture.videoBytes)}",
            color = CB.dim, fontSize = 10.sp, fontFamily = mono)
        Spacer(Modifier.height(8.dp))
        // A non-null prog replaces the button with a progress bar. Otherwise have picks the label
        // and switches the button to unfilled, and any tap calls session.download(capture).
        if (prog != null) LinearProgressIndicator({ prog }, Modifier.fillMaxWidth(), color = CB.accent, trackColor = CB.hair)
        else AccentButton(if (have) tr("Otra vez") else tr("Descargar a este Android"), filled = !have, onClick = { session.download(capture) })
    }
}
