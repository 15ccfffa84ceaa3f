/*
 * Holds a LazyItemScope lambda that a lazy list can take as item content, showing the robot tap
 * and long-press hint.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The hint is passed through tr and drawn in CB.dim at 10 sp.
 */
internal val PilotsHint: @Composable LazyItemScope.() -> Unit = { Text(tr("Toca un robot para ver su ficha y apostar · mantén pulsado para más"), color = CB.dim, fontSize = 10.sp) }
