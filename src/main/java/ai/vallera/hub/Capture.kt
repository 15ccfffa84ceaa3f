package ai.vallera.hub

/// One recorded bout with the sizes of its video and depth data.
data class Capture(
    val id: String,
    val title: String,
    val event: String,
    val recordedAt: String,
    val robotA: String,
    val robotB: String,
    val durationSeconds: Double,
    val videoBytes: Long,
    val depthBytes: Long,
)
