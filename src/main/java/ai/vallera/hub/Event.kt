package ai.vallera.hub

import kotlinx.serialization.Serializable

/** One tournament: stats, chapters, pilots, draw and bracket. */
@Serializable
data class Event(
    val slug: String,
    val name: String,
    val city: String = "",
    val venue: String = "",
    val dateStart: String,          // "YYYY-MM-DD"
    val dateEnd: String? = null,
    val status: String = "upcoming",
    val claim: String = "",
    val lead: String = "",
    val webURL: String? = null,
    val heroImage: String? = null,
    val heroClip: String? = null,
    val stats: List<Figure> = emptyList(),
    val chapters: List<Chapter> = emptyList(),
    val pilots: List<Pilot> = emptyList(),
    val sponsors: List<String> = emptyList(),
    val registration: String? = null,
    val draw: List<Draw> = emptyList(),
    val bracketImage: String? = null,
) {
    val isUpcoming get() = status == "upcoming"
    /**
     * Stays null while upcoming, even if a pilot already has rank 1.
     */
    val champion get() = if (isUpcoming) null else pilots.firstOrNull { it.rank == 1 }

    /** Short date label, e.g. "19–20 sep 2026" / "12 jun 2026". */
    val dateLabel: String
        get() {
            // Every language except "en" gets the Spanish abbreviations. "zh" returns before they
            // are used.
            val months = if (Lang.code == "en") listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
                         else listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
            // Splits "YYYY-MM-DD" into [year, month, day]. A part that is not an integer throws
            // NumberFormatException, and a missing part fails at indexing below.
            fun parse(d: String) = d.split("-").map { it.toInt() }           // [y,m,d]
            val s = parse(dateStart); val e = dateEnd?.let { parse(it) }
            if (Lang.code == "zh") {
                // List equality compares contents, so an end date equal to the start yields a
                // single-day label. When year and month match, only the end day is appended.
                return if (e == null || e == s) "${s[0]}年${s[1]}月${s[2]}日"
                else if (e[1] == s[1] && e[0] == s[0]) "${s[0]}年${s[1]}月${s[2]}–${e[2]}日"
                else "${s[0]}年${s[1]}月${s[2]}日–${if (e[0] != s[0]) "${e[0]}年" else ""}${e[1]}月${e[2]}日"
            }
            // A cross-month range such as 2026-09-30 to 2026-10-02 gives "30 sep – 2 oct 2026"; a
            // cross-year one names both years: "30 dic 2026 – 2 ene 2027".
            return if (e == null || e == s) "${s[2]} ${months[s[1] - 1]} ${s[0]}"
            else if (e[1] == s[1] && e[0] == s[0]) "${s[2]}–${e[2]} ${months[s[1] - 1]} ${s[0]}"
            else "${s[2]} ${months[s[1] - 1]}${if (e[0] != s[0]) " ${s[0]}" else ""} – ${e[2]} ${months[e[1] - 1]} ${e[0]}"
        }
}
