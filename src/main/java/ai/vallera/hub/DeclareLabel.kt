/*
 * Holds a RowScope composable lambda that fits a button's content slot and shows "Declarar",
 * passed through tr, in CB.accent.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DeclareLabel: @Composable RowScope.() -> Unit = { Text(tr("Declarar"), color = CB.accent) }
