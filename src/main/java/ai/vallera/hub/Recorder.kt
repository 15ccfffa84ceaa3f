package ai.vallera.hub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

/** A JsonArray of primitives → List<String>. */
fun JsonArray?.strings(): List<String> = this?.map { it.jsonPrimitive.content } ?: emptyList()
