/*
 * Serializable container holding a list of events.
 */
package ai.vallera.hub

import kotlinx.serialization.Serializable

/**
 * An absent events field decodes as an empty list.
 */
@Serializable
data class Seed(
    val events: List<Event> = emptyList(),
)
