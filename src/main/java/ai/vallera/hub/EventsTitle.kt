/*
 * Holds a LazyItemScope lambda that a lazy list can take as item content, showing the "Eventos"
 * title through tr.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Uses CB.paper colour, 30 sp size and black font weight.
 */
internal val EventsTitle: @Composable LazyItemScope.() -> Unit = { Text(tr("Eventos"), color = CB.paper, fontSize = 30.sp, fontWeight = FontWeight.Black) }
