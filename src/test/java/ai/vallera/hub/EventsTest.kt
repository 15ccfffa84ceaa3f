package ai.vallera.hub

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Bets here go to Copa Meseta; only the organisation test declares a champion, in Bilbao.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "+h4000dp")
class EventsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val meseta = "copa-meseta-2027"
    private val unique = System.nanoTime() % 1_000_000

    private fun open(event: String) {
        rule.onNodeWithText("Eventos").performClick()
        rule.onNodeWithText(event).performClick()
    }

    /** A warrior of the cloud with a robot of their own. */
    private fun warrior(name: String, robot: String, details: String = "") = CloudUser(name).apply {
        post("/redeem", "code" to CloudUser.root().code(Role.WARRIOR))
        post("/profile", "name" to name, "email" to "", "robot" to robot, "details" to details, "comments" to "")
    }

    @Test fun listShowsUpcomingAndPastAndOpensOne() {
        rule.onNodeWithText("Eventos").performClick()
        for (t in listOf("PRÓXIMO", "Copa Meseta 2027", "Noche de Chispas Bilbao", "LOS QUE YA FUERON", "Trofeo Levante 2026"))
            rule.onNodeWithText(t).assertIsDisplayed()
        rule.onNodeWithText("Trofeo Levante 2026").performClick()
        rule.onNodeWithText("Tuerca se llevó el trofeo en una final de infarto").assertIsDisplayed()
        rule.onAllNodesWithText("PRÓXIMO").assertCountEquals(0)
    }

    @Test fun detailShowsItsPartsAndPlaysItsVideos() {
        open("Trofeo Levante 2026")
        for (t in listOf("VALENCIA", "espectadores", "LA FINAL", "Tuerca contra Bisagra")) rule.onNodeWithText(t).assertExists()
        rule.onNodeWithText("17–18 oct 2026", substring = true).assertExists()
        rule.onNodeWithText("Con Horchata Lluna", substring = true).assertExists()
        rule.onNodeWithText("El golpe decisivo").performClick()
        rule.onAllNodesWithText("El golpe decisivo").assertCountEquals(2)
        rule.onNodeWithText("Cerrar").performClick()
        rule.onNodeWithText("▶ clip").performClick()
        rule.onAllNodesWithText("Tuerca se llevó el trofeo en una final de infarto").assertCountEquals(2)
        assertTrue(File(rule.activity.cacheDir, "events_levante_final.mp4").length() > 0)
    }

    @Test fun participantsMergeTheRosterAndTheWarriors() {
        CloudUser.root().post("/roster", "event" to meseta, "robot" to "Cierzo", "pilot" to "Pablo G.",
            "details" to "Cuña nueva", "comments" to "")
        val robot = "Robotín $unique"
        warrior("Ada", robot, "Sierra circular")
        open("Copa Meseta 2027")
        rule.onNodeWithText("Actualizar").performClick()
        rule.waitForText(robot.uppercase())
        rule.onNodeWithText("Pablo G. · Piloto").assertExists()
        rule.onNodeWithText("Cuña nueva").assertExists()
        rule.onNodeWithText("Ada · Inscrito en la app").assertExists()
        rule.onNodeWithText("Sierra circular").assertExists()
    }

    @Test fun drawShowsTheBoutsAndTheByesAndOpensTheRobot() {
        open("Copa Meseta 2027")
        rule.onNodeWithText("EL SORTEO · DOBLE ELIMINACIÓN").assertExists()
        rule.onNodeWithText("Si Lagarta no pasa la revisión, entra la reserva").assertExists()
        rule.onAllNodesWithText("Combate de apertura").assertCountEquals(0)
        rule.onNodeWithText("Pasan directos a la segunda ronda").assertExists()
        rule.onNodeWithText("Tuerca").assertExists()
        rule.onAllNodesWithText("LAGARTA").onLast().performClick()
        rule.inDialog("Sergio Amat · Sin confirmar").assertExists()
    }

    @Test fun aBetMovesThePoolAndYourPoints() {
        open("Copa Meseta 2027")
        rule.await { rule.session.events.cloud(meseta) != null }
        val pool = rule.session.events.pool(meseta)
        rule.onAllNodesWithText("CHATARRÍN").onFirst().performClick()
        rule.onNodeWithText("Puntos").performTextReplacement("120")
        rule.tap("Apostar")
        rule.waitForText("Apuesta hecha.")
        assertEquals(880, rule.session.points)
        assertEquals(pool + 120, rule.session.events.pool(meseta))
        rule.onNodeWithText("Cerrar").performClick()
        rule.onNodeWithText("Tus puntos: 880").assertExists()
        rule.onNodeWithText("120 pts → si gana", substring = true).assertExists()
    }

    @Test fun theOrganisationEditsACardAndTakesAWarriorOut() {
        rule.redeem(ROOT_CODE)
        val robot = "Saltamontes $unique"
        warrior("Bea", robot)
        open("Copa Meseta 2027")
        rule.onNodeWithText("Actualizar").performClick()
        rule.waitForText(robot.uppercase())
        rule.onNodeWithText(robot.uppercase()).performTouchInput { longClick() }
        rule.tap("Sacarlo del evento")
        rule.await { rule.onAllNodesWithText(robot.uppercase()).fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("LA FRESADORA").onFirst().performTouchInput { longClick() }
        rule.tap("Editar su ficha")
        rule.onNodeWithText("Piloto").performTextReplacement("Nuria C.")
        rule.onNodeWithText("Guardar").performClick()
        rule.waitForText("Nuria C. · Piloto")
    }

    @Test fun theOrganisationIssuesAWarriorCodeAndDeclaresTheChampion() {
        val bilbao = "noche-chispas-bilbao-2027"
        rule.redeem(ROOT_CODE)
        runBlocking { assertNull(rule.session.placeBet(bilbao, "Txispa", 100)) }
        open("Noche de Chispas Bilbao")
        rule.onNodeWithText("Emitir un código de Warrior para este evento").performClick()
        rule.tap("Emitir un código de Warrior")
        rule.waitForText("vallera://upgrade/", substring = true)
        val code = rule.session.grants.last { it.note == "Noche de Chispas Bilbao" }.code
        assertEquals("warrior", CloudUser("o12").post("/redeem", "code" to code).str("role"))
        rule.onNodeWithText("Cerrar").performClick()
        rule.onNodeWithText("Declarar el campeón y liquidar la quiniela").performClick()
        rule.inDialog("Txispa").performClick()
        rule.tap("Declarar")
        rule.waitForText("¡Acertaste!")
        assertTrue(rule.session.points > 900)
        rule.onNodeWithText("Campeón: Txispa · cambiar").assertExists()
    }

    @Test fun myCardIsEditedAndItsPhotoPublished() {
        rule.becomeWarrior()
        val robot = "Gorgojo $unique"
        open("Copa Meseta 2027")
        rule.onNodeWithText("Editar mi ficha, detalles y comentarios").performClick()
        rule.onNodeWithText("Robot").performTextReplacement(robot)
        rule.onNodeWithText("Detalles").performTextReplacement("Lanzallamas de confeti")
        rule.onNodeWithText("Guardar").performClick()
        rule.waitNoDialog()
        rule.onNodeWithText("$robot · ${rule.session.me.name}").assertExists()

        rule.onNodeWithText("Editar mi ficha, detalles y comentarios").performClick()
        rule.tap("Subir la foto del robot")
        val photo = File(rule.activity.cacheDir, "picked.png").apply {
            writeBytes(EventsTest::class.java.getResourceAsStream("/photo.png")!!.readBytes())
        }
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        rule.waitForText("Foto publicada.")
        val id = rule.session.me.identity
        assertTrue(runBlocking { rule.session.api!!.getPublic("warriors/$id.jpg") }.isNotEmpty())
    }

    // Lang is Compose state: it is switched here, with the app running, as its picker does.
    @Test fun dateLabelsInEachLanguage() {
        val one = Event(slug = "a", name = "a", dateStart = "2026-06-12")
        val days = one.copy(dateStart = "2026-09-19", dateEnd = "2026-09-20")
        val months = one.copy(dateStart = "2026-09-30", dateEnd = "2026-10-02")
        try {
            Lang.set("es")
            assertEquals(listOf("12 jun 2026", "19–20 sep 2026", "30 sep – 2 oct 2026"), listOf(one, days, months).map { it.dateLabel })
            Lang.set("en")
            assertEquals("30 Sep – 2 Oct 2026", months.dateLabel)
            Lang.set("zh")
            assertEquals(listOf("2026年6月12日", "2026年9月19–20日", "2026年9月30日–10月2日"), listOf(one, days, months).map { it.dateLabel })
        } finally { Lang.set("es") }
    }
}
