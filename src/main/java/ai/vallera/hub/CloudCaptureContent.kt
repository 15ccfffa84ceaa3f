/*
 * Renders the body of a cloud capture card inside a column. The top block holds the title, an
 * optional robot matchup and the facts, with a check mark when the video is already local. Below
 * it, the nullable download progress decides what shows: either a progress bar with a percentage,
 * or a pair of action buttons. Viewing goes through the onStream callback, while downloading calls
 * the session directly.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CloudCaptureContent(
        private val prog: Float?,
        private val local: Boolean,
        private val capture: CloudCapture,
        private val onStream: (CloudCapture) -> Unit,
        private val session: Session,
) {
        @Composable
        fun invoke(scope: ColumnScope) {
                Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                ) {
                        Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                        ) {
                                Text(capture.displayTitle, color = CB.paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                                // The matchup line appears when either name is non-empty, so one
                                // side may print blank, as in "A vs ".
                                if (capture.robotA.isNotEmpty() || capture.robotB.isNotEmpty()) {
                                        Text(tr("{0} vs {1}", capture.robotA, capture.robotB), color = CB.mut, fontSize = 12.sp, maxLines = 1)
                                }
                                Text(capture.facts, color = CB.dim, fontSize = 11.sp, maxLines = 2)
                        }
                        if (local) Text("✓", color = CB.accent, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                Spacer(Modifier.height(8.dp))
                // While prog is non-null the buttons are not drawn, so neither viewing nor a
                // second download is offered mid-download.
                if (prog != null) {
                        LinearProgressIndicator(progress = { prog }, modifier = Modifier.fillMaxWidth(), color = CB.accent, trackColor = CB.hair)
                        // prog is read as a fraction: 0.427 times 100 truncates to 42 %.
                        Text(tr("Descargando el vídeo · {0} %", (prog * 100).toInt()), color = CB.mut, fontSize = 11.sp, fontFamily = mono)
                } else {
                        // Both buttons take weight 1f, splitting the row width evenly between
                        // them.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                AccentButton(tr("Ver"), Modifier.weight(1f), false) { onStream(capture) }
                                // Both label branches download the capture's video; only the label
                                // and the flag differ with local.
                                AccentButton(
                                        if (local) tr("Vídeo ✓ · otra vez") else tr("Vídeo · {0}", fmtBytes(capture.videoBytes)),
                                        Modifier.weight(1f), !local,
                                ) { session.downloadCapture(capture) }
                        }
                }
        }
}
