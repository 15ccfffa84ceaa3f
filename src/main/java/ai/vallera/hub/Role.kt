package ai.vallera.hub

/** Roles de usuario. Orden de menor a mayor: User < Warrior < Admin < Root. */
enum class Role(val level: Int, val label: String) {
    USER(0, "User"),
    WARRIOR(1, "Warrior"),
    ADMIN(2, "Admin"),
    ROOT(3, "Root");

    val key: String get() = label.lowercase()

    companion object {
        // Matching ignores case, and a null or unknown string falls back to USER, the lowest
        // level.
        fun of(s: String?): Role = entries.firstOrNull { it.key == s?.lowercase() } ?: USER
    }
}
