package ai.vallera.hub

/**
 * Loads the warriors, then the event's roster, then the user's bets, one after another.
 */
internal suspend fun loadEventDetail(session: Session, event: Event) {
    // Each call finishes before the next; if one throws, later ones are skipped.
    session.loadWarriors()
    session.loadRoster(event.slug)
    session.syncBets()
}
