package ai.vallera.hub

/** Olvida a un usuario por su identidad. */
internal suspend fun forgetUser(session: Session, user: UserRow) {
    // Users are identified by identity, not by any displayed field.
    session.forget(user.identity)
}
