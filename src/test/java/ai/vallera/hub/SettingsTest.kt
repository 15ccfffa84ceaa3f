package ai.vallera.hub

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * A very tall screen keeps more of each long screen on display at once.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "+h4000dp")
class SettingsTest {
    /**
     * FreshApp must run before the activity rule builds MainActivity, so the Session is created
     * with this test's Application.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val unique = System.nanoTime() % 1_000_000

    @Test fun theRecorderSettingsAreUsedAtOnce() {
        rule.onNodeWithText("Ajustes").performClick()
        rule.onNodeWithText("Dirección").performTextReplacement("http://127.0.0.1:8791")
        rule.onNodeWithText("WiFi").performTextReplacement("ARENA-5")
        rule.onNodeWithText("Contraseña").performTextReplacement("secreta")
        rule.onNode(isToggleable()).performClick()
        // There is no save step: the prefs already hold the typed values, and one click leaves
        // autoJoin off.
        with(rule.session.prefs) { assertEquals(listOf("ARENA-5", "secreta", false), listOf(ssid, password, autoJoin)) }
        rule.onNodeWithText("Arena").performClick()
        // The Arena tab already names the new WiFi.
        rule.onNodeWithText("Únete a la WiFi «ARENA-5» del Recorder y conecta. La app no se une sola (Ajustes).").assertExists()
        rule.tap("Conectar con el Recorder")
        rule.waitForText("Recorder Recorder (stub)")
    }

    @Test fun theAccountRedeemsACodeUnhidesWarriorsAndIsDeleted() {
        val root = CloudUser.root()
        val robot = "Oruga $unique"
        // A second identity becomes a warrior through a root-issued code and gives itself the
        // unique robot, so it shows in the event's list.
        CloudUser("w23").apply {
            post("/redeem", "code" to root.code(Role.WARRIOR))
            post("/profile", "name" to "Eva", "email" to "", "robot" to robot, "details" to "", "comments" to "")
        }
        rule.onNodeWithText("Ajustes").performClick()
        rule.tap("Canjear un código")
        rule.inDialog("Código").performTextReplacement("NO-VALE")
        rule.tap("Canjear")
        rule.waitForText("Código no válido.")
        // The field is found by the text it now holds, the rejected code.
        rule.inDialog("NO-VALE").performTextReplacement(root.code(Role.WARRIOR))
        rule.tap("Canjear")
        rule.waitForText("WARRIOR · 1000 puntos")

        rule.onNodeWithText("Eventos").performClick()
        rule.onNodeWithText("Copa Meseta 2027").performClick()
        rule.onNodeWithText("Actualizar").performClick()
        // Robot names are listed in upper case.
        rule.waitForText(robot.uppercase())
        rule.onNodeWithText(robot.uppercase()).performTouchInput { longClick() }
        rule.tap("Denunciar y ocultar")
        // Reporting drops the warrior from the session's list.
        rule.await { rule.session.warriors.none { it.robot == robot } }
        rule.onNodeWithText("Ajustes").performClick()
        rule.tap("Volver a mostrar los guerreros ocultos")
        rule.await { rule.session.warriors.any { it.robot == robot } }

        val old = rule.session.me
        // The bet is placed first so that the later check of 1000 points shows a fresh account
        // rather than the old one's balance.
        runBlocking { rule.session.placeBet("copa-meseta-2027", "Tuerca", 50) }
        rule.tap("Borrar mi cuenta")
        rule.tap("Borrar")
        // Deleting swaps in a new, non-empty identity with another name.
        rule.await { rule.session.me.identity.let { it.isNotEmpty() && it != old.identity } }
        assertNotEquals(old.name, rule.session.me.name)
        assertEquals(1000, rule.session.points)
        val users = root.post("/users")["users"]!!.jsonArray.map { it.jsonObject.str("identity") }
        // The root's /users list no longer holds the old identity.
        assert(old.identity !in users)
    }

    @Test fun theOrganisationSeesStatsUsersAndCodes() {
        val name = "Olvidable $unique"
        CloudUser("u24").post("/profile", "name" to name, "email" to "")
        // The app's own user becomes root, which opens the organisation sections.
        rule.redeem(ROOT_CODE)
        rule.onNodeWithText("Ajustes").performClick()
        rule.waitForText("ESTADÍSTICAS")
        rule.onNodeWithText("users").assertExists()
        rule.await { rule.session.users.any { it.name == name } }

        rule.onNodeWithText("ADMIN").performClick()
        rule.onNodeWithText("Para quién").performTextReplacement("Jefa $unique")
        rule.tap("Emitir un código de Admin")
        rule.waitForText("vallera://upgrade/", substring = true)
        // The code is whatever follows the upgrade link's prefix.
        val code = rule.onNode(hasText("vallera://upgrade/", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix("vallera://upgrade/")
        // A third identity redeems it, showing that the code works before it is revoked.
        assertEquals("admin", CloudUser("a24").post("/redeem", "code" to code).str("role"))
        rule.await { rule.session.grants.any { it.code == code } }
        // The Revocar button of this grant's row is chosen by nearest height.
        rule.tapBeside("admin · Jefa $unique", "Revocar")
        rule.await { rule.session.grants.none { it.code == code } }
        val refused = runCatching { CloudUser("b24").post("/redeem", "code" to code) }.exceptionOrNull()
        // Once revoked, redeeming fails with this message.
        assertEquals("Código revocado.", refused?.message)

        rule.tapBeside(name, "Olvidar")
        rule.await { rule.session.users.none { it.name == name } }
    }

    @Test fun rolesProfilesAndGrantsAreReadLeniently() {
        // Role names match in any case, and unknown or missing ones fall back to USER.
        assertEquals(listOf(Role.ADMIN, Role.USER, Role.USER), listOf(Role.of("ADMIN"), Role.of("jefe"), Role.of(null)))
        fun obj(text: String) = json.parseToJsonElement(text).jsonObject
        assertEquals(Me("i", Role.WARRIOR, "Ana", "a@b", "Tuerca"),
            Me.from(obj("""{"identity":"i","role":"Warrior","profile":{"name":"Ana","email":"a@b","robot":"Tuerca"}}""")))
        // A top-level name wins over the profile's.
        assertEquals(Me(name = "Top"), Me.from(obj("""{"name":"Top","profile":{"name":"Bajo"}}""")))
        assertEquals(Me(), Me.from(JsonObject(emptyMap())))

        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"IdentityId":"r:1"}"""))
            server.enqueue(MockResponse().setBody(
                """{"Credentials":{"AccessKeyId":"A","SecretKey":"S","Expiration":${System.currentTimeMillis() / 1000 + 3600}}}"""))
            server.enqueue(MockResponse().setBody("""{"code":"ABC","role":"warrior","uses":0}"""))
            server.enqueue(MockResponse().setBody("""{"grants":[]}"""))
            rule.session.useApi(cloudAt(server.url("").toString()))
            val grant = runBlocking { rule.session.issueGrant(Role.WARRIOR, "n", "") }.getOrThrow()
            // The test expects one use although the reply carries 0, and a link built from the
            // code.
            assertEquals(1, grant.uses)
            assertEquals("vallera://upgrade/ABC", grant.url)
        }
    }
}
