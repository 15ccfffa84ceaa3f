/*
 * Holds a ColumnScope composable lambda that shows the empty-bouts message, passed through tr, in
 * CB.mut.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val EmptyBoutsText: @Composable ColumnScope.() -> Unit = {
    Text(tr("Nada todavía. Descarga un combate del Recorder o de S3."), color = CB.mut)
}
