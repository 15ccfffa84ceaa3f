package ai.vallera.hub

/** Carga los datos de la pantalla de ajustes (estadísticas, usuarios y códigos de invitación). */
internal suspend fun loadSettingsData(session: Session) {
    // The loads run one after another; each starts only after the previous returns.
    session.loadStats()
    session.loadUsers()
    session.loadGrants()
}
