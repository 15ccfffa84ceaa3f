package ai.vallera.hub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Una grabación de Vallera Cloud. Se construye desde el JSON de la API con [from]; los
 * metadatos de la grabación vienen dentro de `meta`.
 */
data class CloudCapture(
    val id: String,
    val owner: String,
    val ownerName: String,
    val event: String,
    val date: String,
    val prefix: String,
    val videoBytes: Long,
    val bytes: Long,
    val depth: String?,
    val title: String,
    val robotA: String,
    val robotB: String,
    val durationSeconds: Double,
    val recordedAt: String,
    val video: String,           // URL firmada (puede caducar)
    val poster: String?,         // URL firmada, opcional
    val depthURL: String?,       // URL firmada, opcional
    val modified: String = "",   // fecha de modificación; vacía si la API no la da
    val fetchedAt: Long = System.currentTimeMillis(),
) {
    /** ¿Hay que volver a pedirla? Se considera caducada 55 minutos después de obtenerla. */
    val expired: Boolean get() = System.currentTimeMillis() - fetchedAt > 3_300_000L

    /**
     * Every hyphen becomes a space, and only the first character is uppercased. For example,
     * "semi-final" gives "Semi final".
     */
    val eventName: String
        get() = event.replace("-", " ").trim().replaceFirstChar { it.uppercase() }

    val displayTitle: String get() = if (title.isEmpty()) eventName else title

    /** Fecha a mostrar: `recordedAt`, si falta `modified`, y `date` como último recurso. */
    val whenLabel: String
        get() = (recordedAt.ifEmpty { modified }.ifEmpty { date })
            .take(16).replace("T", " ")

    /** Lo que se muestra bajo el título (miembro · fecha · peso · duración). */
    val facts: String
        get() {
            val who = ownerName.ifEmpty { tr("alguien") }
            // The size is split only when depth data exists and `bytes` exceeds `videoBytes`. The
            // remainder is shown as the cloud part: bytes 500 and videoBytes 200 show 200 as video
            // and 300 as cloud.
            val weight = if (depth != null && bytes > videoBytes) {
                tr("vídeo {0} · nube {1}", fmtBytes(videoBytes), fmtBytes(bytes - videoBytes))
            } else fmtBytes(bytes)
            // Only the duration can drop out of the list; it is left off when zero or negative.
            return listOfNotNull(who, whenLabel, weight,
                durationSeconds.takeIf { it > 0 }?.let { fmtSeconds(it) })
                .joinToString(" · ")
        }

    val label: String get() = displayTitle

    companion object {
        /** Construye una grabación desde el JSON de la API; null si falta `id` o `video`. */
        fun from(c: JsonObject): CloudCapture? {
            val id = c.str("id")
            val video = c.str("video")
            // An empty id or video string rejects the entry the same way.
            if (id.isEmpty() || video.isEmpty()) return null
            // Without `meta` an empty object stands in, so the capture is still built from the
            // top-level fields.
            val meta = c.obj("meta") ?: JsonObject(emptyMap())
            return CloudCapture(
                id = id,
                owner = c.str("owner"),
                ownerName = c.str("ownerName"),
                event = c.str("event"),
                date = c.str("date"),
                prefix = c.str("prefix"),
                videoBytes = c.num("videoBytes").toLong(),
                bytes = c.num("bytes").toLong(),
                depth = (c["depth"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                title = meta.str("title"),
                robotA = meta.str("robotA"),
                robotB = meta.str("robotB"),
                durationSeconds = meta.num("durationSeconds"),
                recordedAt = meta.str("recordedAt"),
                video = video,
                poster = (c["poster"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                depthURL = (c["depthURL"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                modified = c.str("modified"),
            )
        }
    }
}
