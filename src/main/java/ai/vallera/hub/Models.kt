/*
 * Holds the shared lenient JSON configuration and small helpers: relative-time labels, a
 * normalized duplicate key, tolerant JsonObject readers that default to empty or zero, and byte
 * and duration formatting.
 */
package ai.vallera.hub

import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Parser JSON laxo y configuración compartida del hub. */
val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true; isLenient = true }

/**
 * Elapsed seconds are truncated, so 125 s gives minutes 2; future timestamps yield negatives and
 * fall into the first branch.
 */
fun agoLabel(at: Long): String {
    val s = ((System.currentTimeMillis() - at) / 1000).toInt()
    return when {
        s < 10 -> tr("ahora mismo")
        s < 60 -> tr("hace {0} s", s)
        s < 3600 -> tr("hace {0} min", s / 60)
        else -> tr("hace {0} h", s / 3600)
    }
}

/** Clave para detectar duplicados: nombre sin acentos, mayúsculas ni símbolos. */
fun robotKey(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").lowercase()
        .replace(Regex("[^a-z0-9]+"), " ").trim()

/**
 * Missing keys give an empty string; non-primitive values come back as their JSON text.
 */
fun JsonObject.str(k: String) = this[k]?.let { if (it is JsonPrimitive) it.content else it.toString() } ?: ""

fun JsonObject.num(k: String) = this[k]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0

fun JsonObject.obj(k: String) = this[k] as? JsonObject

/**
 * Comparisons are strict, so exactly 1048576 bytes prints "1024 kB".
 */
fun fmtBytes(n: Long): String = when {
    n > 1024 * 1024 * 1024 -> "%.1f GB".format(n / 1_073_741_824.0)
    n > 1024 * 1024 -> "%.1f MB".format(n / 1_048_576.0)
    else -> "${n / 1024} kB"
}

/**
 * Minutes are not wrapped into hours: 3725.9 gives "62:05".
 */
fun fmtSeconds(s: Double): String = "%d:%02d".format((s / 60).toInt(), (s % 60).toInt())
