/*
 * Holds a LazyItemScope lambda that a lazy list can take as item content; it passes the draw
 * heading through tr into Kicker.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val DrawHeader: @Composable LazyItemScope.() -> Unit = { Kicker(tr("El sorteo · doble eliminación")) }
