package ai.vallera.hub

/** One row of the cloud's user directory. */
data class UserRow(val identity: String, val role: Role, val name: String, val robot: String, val since: String)
