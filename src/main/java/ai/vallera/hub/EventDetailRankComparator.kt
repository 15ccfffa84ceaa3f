package ai.vallera.hub

class EventDetailRankComparator(
    private val thenBy: Comparator<Pilot>
) : Comparator<Pilot> {
    /**
     * Rank is used only when thenBy ties.
     */
    override fun compare(a: Pilot, b: Pilot): Int {
        var cmp = thenBy.compare(a, b)
        if (cmp == 0) {
            // Unranked pilots sort after ranked ones.
            cmp = compareValues(a.rank ?: 99, b.rank ?: 99)
        }
        return cmp
    }
}
