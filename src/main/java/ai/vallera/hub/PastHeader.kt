/*
 * Holds a LazyItemScope lambda for a lazy list item that passes the past-entries heading through
 * tr into Kicker.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val PastHeader: @Composable LazyItemScope.() -> Unit = { Kicker(tr("Los que ya fueron")) }
