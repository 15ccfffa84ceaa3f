/*
 * Shows two text lines from the recorder status, with placeholders when the status is null.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Estado de la grabadora: cámara, USB, perfil, fps medidos y HDMI. */
@Composable
internal fun ColumnScope.CalibrationStatusLine(status: RecorderStatus?) {
    // When the status is null, this line shows the translated camera label, then " · ", then an
    // empty USB part.
    Text(
        "${status?.cameraModel ?: tr("Cámara")} · ${status?.usb ?: ""}",
        color = CB.paper, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
    // fps is rounded to one decimal, so 29.97 becomes "30.0", and null becomes "0.0". HDMI counts
    // as connected only when hdmi is exactly true, so null reads as no.
    Text(
        "${status?.profile ?: "—"} · ${
            tr(
                "{0} fps medidos · HDMI {1}", "%.1f".format(status?.fps ?: 0.0),
                if (status?.hdmi == true) tr("conectada") else tr("no")
            )
        }",
        color = CB.mut, fontSize = 10.sp, fontFamily = mono,
    )
}
