/*
 * Holds a LazyItemScope lambda for a lazy list item that passes the "Próximo" heading through tr
 * into Kicker.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val UpcomingHeader: @Composable LazyItemScope.() -> Unit = { Kicker(tr("Próximo")) }
