package ai.vallera.hub

/** A warrior signed up in the app, as the cloud lists them; photo is the key of their published photo. */
data class Warrior(
    val id: String,
    val name: String,
    val robot: String,
    val details: String,
    val comments: String,
    val photo: String?,
    val updated: String,
)
