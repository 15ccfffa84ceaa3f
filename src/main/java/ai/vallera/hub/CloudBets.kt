package ai.vallera.hub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Betting state of one match as reported by the hub.
 */
@Serializable
data class CloudBets(
    val event: String,                     // match key
    val pool: Int = 0,                     // total credits staked on this match
    val bettors: Int = 0,                  // number of bettors
    val ranking: List<RankRow> = emptyList(),   // points per robot
    val mine: List<RankRow> = emptyList(),      // my points per robot
    val winner: String? = null,            // settled result (robot name), else null
    val payout: Int? = null,               // my payout on settlement, if reported
    val creditedPayout: Int = 0,           // payout amount already added to the wallet
    val updated: Long = System.currentTimeMillis(),
) {
    /** The first-ranked robot if it has any points, or null. */
    val favourite: String?
        get() = ranking.firstOrNull()?.takeIf { it.points > 0 }?.robot

    companion object {
        // Sums the points per robot of the rows under the given key, keeping first-seen order.
        private fun fromRows(obj: JsonObject, key: String): List<RankRow> =
            obj[key]?.jsonArray
                ?.map { it.jsonObject }
                ?.fold(LinkedHashMap<String, Int>()) { acc, it ->
                    val r = it.str("robot")
                    // Rows with an empty robot name are dropped and repeats are summed, so A 3, B
                    // 2, A 4 gives A 7, B 2.
                    if (r.isNotEmpty()) acc[r] = (acc[r] ?: 0) + it.num("points").toInt()
                    acc
                }
                ?.map { RankRow(it.key, it.value) }
                ?: emptyList()

        /**
         * Winner counts only if it is a non-empty JSON string. Payout is null unless its text
         * parses as an Int, so "12.5" or a JSON null gives null. creditedPayout comes from before,
         * not from o, so rebuilding the state keeps what was already credited; with no earlier
         * state it starts at 0.
         */
        fun from(slug: String, o: JsonObject, before: CloudBets?) = CloudBets(
            event = slug,
            pool = o.num("pool").toInt(),
            bettors = o.num("bettors").toInt(),
            ranking = fromRows(o, "ranking"),
            mine = fromRows(o, "mine"),
            winner = (o["winner"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() },
            payout = (o["payout"] as? JsonPrimitive)?.content?.toIntOrNull(),
            // Keep the payout already credited from the previous state.
            creditedPayout = before?.creditedPayout ?: 0,
        )
    }
}
