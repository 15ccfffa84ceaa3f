/*
 * Serializable pairing of a robot identifier with its point total.
 */
package ai.vallera.hub

import kotlinx.serialization.Serializable

@Serializable data class RankRow(val robot: String, val points: Int)
