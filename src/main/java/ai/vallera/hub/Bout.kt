package ai.vallera.hub

import kotlinx.serialization.Serializable

/// A recorded bout together with its upload state.
@Serializable
data class Bout(
    val id: String,
    val title: String,
    val event: String,
    val date: String,
    val robotA: String,
    val robotB: String,
    val durationSeconds: Double,
    /// Bundle size in bytes.
    val sizeBytes: Long,
    val origin: String,
    val uploaded: String? = null,
    val replayID: String? = null,
) {
    /// captures/<event-slug>/<first 10 chars of date>/<bout-id-lower> — the S3 key prefix
    /// this bout lands under.
    val s3KeyPrefix: String
        get() {
            // NFD splits accented letters so the mark strip keeps the base letter, e.g. "Café Cup"
            // becomes "cafe-cup"; other punctuation stays.
            val slug = event.lowercase()
                .let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD) }
                .replace(Regex("\\p{M}"), "")
                .replace(" ", "-")
            // A date shorter than ten characters is used whole.
            val day = date.take(10)
            return "captures/$slug/$day/${id.lowercase()}"
        }
}
