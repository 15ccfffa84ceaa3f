/*
 * Serializable pair of a display value and its label text.
 */
package ai.vallera.hub

import kotlinx.serialization.Serializable

@Serializable
data class Figure(val value: String, val label: String)
