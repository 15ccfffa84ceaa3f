/*
 * Holds a RowScope composable lambda that fits a button's content slot and shows "Cancelar",
 * passed through tr, in CB.mut.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CancelLabel: @Composable RowScope.() -> Unit = { Text(tr("Cancelar"), color = CB.mut) }
