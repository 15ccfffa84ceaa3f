package ai.vallera.hub

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EventRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = EventStore(app, Prefs(app))
    private fun obj(text: String) = json.parseToJsonElement(text).jsonObject

    @Test fun participantsTakeTheRosterThenTheWarriorsByRobotKey() {
        val meseta = store.event("copa-meseta-2027")!!
        val roster = mapOf("cierzo" to RosterEntry("Cierzo", pilot = "Pablo G.", photo = "public/roster/c.jpg", updated = "7"))
        val warriors = listOf(
            Warrior("w1", "Sergio", "LAGARTA", "Nueva", "", "public/warriors/w1.jpg", "3"),
            Warrior("w2", "Ada", "Robotín", "", "", null, "1"),
            Warrior("w3", "Leo", "", "", "", null, "1"),
        )
        val all = store.participants(meseta, warriors, roster)
        val cierzo = all.first { it.robot == "Cierzo" }
        assertEquals(listOf("Pablo G.", "warrior:public/roster/c.jpg?7", null), listOf(cierzo.pilot, cierzo.photo, cierzo.photoFile))
        val lagarta = all.first { it.robot == "Lagarta" }
        assertEquals(listOf("w1", "Inscrito en la app", "Nueva"), listOf(lagarta.warriorID, lagarta.role, lagarta.details))
        assertEquals("Piloto", all.first { it.robot == "Tuerca" }.role)
        assertEquals(listOf("Robotín", "—"), all.drop(meseta.pilots.size).map { it.robot })
        val past = store.event("trofeo-levante-2026")!!
        assertEquals(past.pilots, store.participants(past, warriors, roster))
    }

    @Test fun oddsFollowThePoolAndTheStakes() {
        val slug = "copa-meseta-2027"
        assertEquals(2.0, store.odds(slug, "Tuerca"), 0.0)
        store.placeBet(slug, "Tuerca", 100)
        store.placeBet(slug, "Cierzo", 200)
        assertEquals(3.0, store.odds(slug, "TUERCA"), 0.0)
        assertEquals(1.5, store.odds(slug, "Cierzo"), 0.0)
        assertEquals(7.0, store.odds(slug, "Bisagra"), 0.0)
        assertEquals("Cierzo", store.favourite(slug))
    }

    @Test fun settlingPaysMyShareOfThePoolOnceByRobotKey() {
        val slug = "copa-meseta-2027"
        store.applyCloud(slug, obj("""{"pool":400,"ranking":[{"robot":"Tuerca","points":200},{"robot":"Cierzo","points":200}],
            "mine":[{"robot":"Tuerca","points":50}]}"""))
        assertEquals(100, store.settle(slug, "TUERCA"))
        assertNull(store.settle(slug, "Tuerca"))
    }

    @Test fun cloudBetsSumTheirRowsAndOnlyTheNewPayoutIsCredited() {
        val o = obj("""{"pool":"300","bettors":2,"winner":"","payout":"120",
            "ranking":[{"robot":"A","points":3},{"robot":"B","points":2},{"robot":"A","points":4},{"robot":"","points":9}]}""")
        val bets = CloudBets.from("e", o, null)
        assertEquals(listOf(RankRow("A", 7), RankRow("B", 2)), bets.ranking)
        assertEquals(listOf(300, 2), listOf(bets.pool, bets.bettors))
        assertNull(bets.winner)
        assertEquals("A", bets.favourite)
        assertEquals(120, store.applyCloud("e", o))
        assertEquals(0, store.applyCloud("e", o))
        assertEquals(30, store.applyCloud("e", obj("""{"payout":150}""")))
    }
}
