package ai.vallera.hub

import kotlinx.serialization.Serializable

/** One row in the roster. */
@Serializable
data class RosterEntry(
    val robot: String = "",
    val pilot: String? = null,
    val details: String? = null,
    val comments: String? = null,
    val photo: String? = null,  // optional image path
    val updated: String? = null,
)
