/*
 * Serializable record of an event, a robot and points, whose time defaults to the epoch
 * milliseconds at construction.
 */
package ai.vallera.hub

import kotlinx.serialization.Serializable

@Serializable
data class Bet(
    val event: String,
    val robot: String,
    val points: Int,
    val at: Long = System.currentTimeMillis(),
)
