/*
 * Holds the hub's fixed Compose colours as constant values in one singleton object.
 */
package ai.vallera.hub

import androidx.compose.ui.graphics.Color

/// The hub palette.
object CB {
    /**
     * The leading FF in each ARGB literal makes every colour in this palette fully opaque.
     */
    val ink = Color(0xFF08080A)
    val panel = Color(0xFF101015)
    val panelHot = Color(0xFF17100E)
    val hair = Color(0xFF33333A)
    val dim = Color(0xFF4A4A4E)
    val mut = Color(0xFF8C8C90)
    val paper = Color(0xFFF7F6F3)
    val accent = Color(0xFFFF3B0F)
}
