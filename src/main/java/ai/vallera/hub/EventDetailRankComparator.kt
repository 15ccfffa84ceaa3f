package ai.vallera.hub

class EventDetailRankComparator<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    /**
     * Rank is used only when thenBy ties; both items must be Pilot.
     */
    override fun compare(a: T, b: T): Int {
        var cmp = thenBy.compare(a, b);
        if (cmp == 0) {
            // Unranked pilots sort after ranked ones.
            cmp = compareValues((a as Pilot).rank ?: 99, (b as Pilot).rank ?: 99);
        }
        return cmp;
    }
}
