/*
 * Shows a Figure as a Stat, passing both its value and label through tr.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.FigureStat(f: Figure) {
    Stat(tr(f.value), tr(f.label))
}
