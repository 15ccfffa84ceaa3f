/*
 * Holds a reusable composable lambda that draws the back arrow icon tinted with CB.paper.
 */
package ai.vallera.hub

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The auto-mirrored icon flips in right-to-left layouts, and the null content description marks it
 * as decorative for accessibility.
 */
internal val BackArrow: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = CB.paper) }
