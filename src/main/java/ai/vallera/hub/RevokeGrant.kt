package ai.vallera.hub

/** Revoca un código de invitación. */
internal suspend fun revokeGrant(session: Session, grant: Grant) {
    // Only the grant's code is passed; its other fields play no part.
    session.revoke(grant.code)
}
