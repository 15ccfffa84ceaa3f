/*
 * Holds a serializable pilot record whose fields all have defaults, mostly null, and derives a
 * text key from its rank and robot.
 */
package ai.vallera.hub

import kotlinx.serialization.Serializable

/**
 * Pilot record. `rank` + `robot` form the key.
 */
@Serializable
data class Pilot(
    val rank: Int? = null,
    val rankLabel: String? = null,
    val robot: String = "",
    val pilot: String = "",
    val role: String? = null,
    val photo: String? = null,
    val clip: String? = null,
    val poster: String? = null,
    val photoFile: String? = null,
    val clipFile: String? = null,
    val posterFile: String? = null,
    val seed: Int? = null,
    val warriorID: String? = null,
    val details: String? = null,
    val comments: String? = null,
) {
    /**
     * Computed on each access, for example rank 3 and robot "Atlas" give "3-Atlas"; a null rank
     * becomes 0, so it shares a key with rank 0 on the same robot.
     */
    val key: String get() = "${rank ?: 0}-$robot"
}
