package ai.vallera.hub

import kotlinx.serialization.Serializable

/** One chapter of a bout: a short label, a title, its text and the media shown with it. */
@Serializable
data class Chapter(
    val kicker: String = "",            // short label
    val title: String = "",
    val text: String = "",
    val media: List<Media> = emptyList(),
)
