/*
 * Builds a Me from a JSON object, reading identity, role and name from the top level and the other
 * fields from its nested profile object.
 */
package ai.vallera.hub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Signed-in user, parsed from a JSON object; profile fields come from its `profile` object. */
data class Me(
    val identity: String = "",
    val role: Role = Role.USER,
    val name: String = "",
    val email: String = "",
    val robot: String = "",
    val details: String = "",
    val comments: String = "",
) {
    companion object {
        fun from(o: JsonObject): Me {
            // A missing profile becomes an empty object, so each profile field then falls back to
            // an empty string.
            val p = o["profile"]?.jsonObject ?: JsonObject(emptyMap())
            fun s(k: String) = p[k]?.jsonPrimitive?.content ?: ""
            // An empty top-level name falls back to the profile's name.
            return Me(
                identity = o.str("identity"),
                role = Role.of(o.str("role")),
                name = o.str("name").ifEmpty { s("name") },
                email = s("email"), robot = s("robot"), details = s("details"), comments = s("comments"),
            )
        }
    }
}
