package ai.vallera.hub

import kotlinx.serialization.Serializable

/** Un adjunto multimedia. */
@Serializable
data class Media(
    val kind: String = "image",
    val url: String = "",
    val poster: String? = null,
    val caption: String = "",
    /** Ruta local del archivo. */
    val file: String? = null,
    val posterFile: String? = null,
)
