/*
 * Serializable record of a code, one or two robots and a note.
 */
package ai.vallera.hub

import kotlinx.serialization.Serializable

@Serializable
data class Draw(val code: String, val robotA: String, val robotB: String? = null, val note: String = "")
