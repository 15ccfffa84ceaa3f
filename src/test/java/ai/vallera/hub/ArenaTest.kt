package ai.vallera.hub

import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

// Against the Recorder stand-in at 127.0.0.1:8791 (.ci/run); titles are unique, its disk is shared.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "+h4000dp")
class ArenaTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val url = "http://127.0.0.1:8791"
    private val title = "Combate ${System.nanoTime() % 1_000_000}"
    private val device get() = RecorderClient(url)

    private fun openArena(autoJoin: Boolean = false, recorder: String = url) {
        rule.session.prefs.recorderURL = recorder
        rule.session.prefs.autoJoin = autoJoin
        rule.onNodeWithText("Arena").performClick()
        // Without auto-join, Arena waits for the user to connect.
        if (!autoJoin) rule.tap("Conectar con el Recorder")
    }

    /** A capture made on the Recorder, downloaded to this device. */
    private fun localBout(): Bout {
        val id = runBlocking { device.startRecording(title, "Copa Meseta", "Cierzo", "Bisagra"); device.stopRecording() }.str("id")
        openArena()
        rule.await { rule.session.remote.any { it.id == id } }
        rule.session.download(rule.session.remote.first { it.id == id })
        rule.await { rule.session.bouts.any { it.id == id } }
        return rule.session.bouts.first { it.id == id }
    }

    // The local row of a bout is the one with a long press; the Recorder's row of the same capture has none.
    private val local = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
    private fun menuOf(bout: Bout) = rule.onNode(hasText(bout.title) and local).performTouchInput { longClick() }

    @Test fun connectsThroughTheRecorderWifiAndDisconnects() {
        openArena(autoJoin = true)
        val wifi = shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java))
        rule.await { wifi.networkCallbacks.isNotEmpty() }
        wifi.networkCallbacks.first().onAvailable(ShadowNetwork.newInstance(7))
        rule.waitForText("Recorder Recorder (stub)")
        rule.onNodeWithText("Stub depth camera · 3.2 · 848×480 @ 30", substring = true).assertExists()
        rule.onNodeWithText("hotspot VALLERA · 127.0.0.1 · HDMI sí", substring = true).assertExists()
        rule.tap("desconectar")
        rule.waitForText("Recorder sin conectar")
    }

    @Test fun aRecorderThatDoesNotAnswerEndsInItsMessage() {
        openArena(recorder = "http://127.0.0.1:1")
        rule.await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.session.link == Session.Link.FAILED
        }
        rule.waitForText("No responde en http://127.0.0.1:1.", substring = true)
        rule.onNodeWithText("Conectar con el Recorder").assertIsEnabled()
    }

    @Test fun recordsABoutAndItsCaptureIsListed() {
        openArena()
        rule.tap("Grabar un combate")
        rule.inDialog("Título (obligatorio)").performTextReplacement(title)
        rule.inDialog("Robot A").performTextReplacement("Cierzo")
        rule.inDialog("Robot B").performTextReplacement("Bisagra")
        rule.tap("Grabar")
        rule.waitForText("● GRABANDO · $title", substring = true)
        rule.tap("Parar la grabación")
        rule.waitForText("Cierzo · Bisagra · Copa Meseta 2027")
        rule.onNodeWithText(title).assertExists()
    }

    @Test fun capturesOnTheRecorderAreDownloadedAndDeleted() {
        val id = runBlocking { device.startRecording(title, "", "A", "B"); device.stopRecording() }.str("id")
        openArena()
        rule.waitForText(title)
        val row = hasAnyAncestor(hasText(title))
        rule.onNode(hasText("Descargar a este Android") and row).performClick()
        rule.await { rule.session.bouts.any { it.id == id } && rule.session.downloading.isEmpty() }
        assertTrue(rule.session.captures.videoFile(rule.session.bouts.first { it.id == id }).length() > 0)
        rule.onNode(hasText("Otra vez") and row).assertExists()
        rule.onNode(hasText(title) and !local).performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("Borrar del Recorder")
        rule.await { runBlocking { device.captures() }.none { it.id == id } }
    }

    @Test @Config(qualifiers = "+w900dp")
    fun localBoutsShowInTheDetailPanePlayAndAreDeleted() {
        val bout = localBout()
        rule.onNode(hasText(bout.title) and local).performClick()
        rule.waitForText("Cierzo  vs  Bisagra")
        rule.onNodeWithText("▶").performClick()
        rule.waitForText("Cerrar")
        rule.tap("Cerrar")
        menuOf(bout)
        rule.tap("Borrar de este Android")
        rule.waitForText("Elige un combate para verlo aquí.")
        assertTrue(rule.session.bouts.none { it.id == bout.id })
        assertTrue(!File(rule.activity.filesDir, "bouts/${bout.id}").exists())
    }

    @Test fun aBoutIsUploadedToTheCloud() {
        val bout = localBout()
        menuOf(bout)
        rule.tap("Subir a S3 · Singapur")
        rule.waitForText("en S3", substring = true)
        val listed = CloudUser.root().post("/captures")["captures"]!!.jsonArray.map { it.jsonObject }.first { it.str("id") == bout.id.lowercase() }
        assertEquals(title, listed.obj("meta")!!.str("title"))
        assertTrue(listed.num("videoBytes") > 0)
    }

    @Test fun aBoutIsSentToTheRecorderAndPlayedOnHdmi() {
        val bout = localBout()
        rule.waitForText("Recorder Recorder (stub)")
        menuOf(bout)
        rule.tap("Enviar y reproducir en la pantalla HDMI")
        rule.await { rule.session.bouts.first { it.id == bout.id }.replayID != null && rule.session.busy == null }
        val hdmi = runBlocking { device.status() }.obj("hdmi")!!
        assertEquals("replay", hdmi.str("mode"))
        assertEquals(rule.session.bouts.first { it.id == bout.id }.replayID, hdmi.str("replay"))
    }

    @Test fun theOrganisationStreamsAndDownloadsTheCloudCaptures() {
        val uploader = CloudUser("u20").apply { post("/me") }
        val dir = "captures/copa/2026-12-16/${title.replace(" ", "-").lowercase()}"
        val video = File(rule.activity.cacheDir, "v.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val meta = File(rule.activity.cacheDir, "m.json").apply { writeText("""{"title":"$title","robotA":"Tuerca","robotB":"Cierzo"}""") }
        runBlocking {
            uploader.api.putOwn(video, "$dir/video.mp4", "video/mp4")
            uploader.api.putOwn(meta, "$dir/meta.json", "application/json")
        }
        rule.redeem(ROOT_CODE)
        openArena()
        rule.tap("Actualizar")
        rule.waitForText(title)
        rule.onNodeWithText(title).performClick()
        rule.inDialog(title).assertExists()
        rule.tap("Cerrar")
        rule.onNode(hasText("Vídeo · ", substring = true) and hasAnyAncestor(hasText(title))).performClick()
        rule.await { rule.session.bouts.any { it.title == title } }
        assertEquals(2048L, rule.session.bouts.first { it.title == title }.sizeBytes)
    }

    @Test fun calibrationStreamsBothCamerasAppliesSettingsAndPutsHdmiBackLive() {
        runBlocking {
            val sample = File(rule.activity.cacheDir, "r.mp4").apply { writeBytes(File("stubs/sample.mp4").readBytes()) }
            device.hdmiReplay(device.uploadReplay(sample, Bout("r1", "R", "", "", "", "", 2.0, 0, "")))
        }
        openArena()
        rule.waitForText("Recorder Recorder (stub)")
        rule.tap("Calibración")
        rule.waitForText("Stub depth camera · 3.2")
        rule.await { rule.session.frame != null }
        rule.tap("Profundidad")
        rule.await { rule.session.frame != null }
        rule.waitForText("15")
        rule.onNodeWithText("Directo (fps)").performTextReplacement("12")
        rule.tap("Aplicar")
        rule.waitForText("Aplicado.")
        assertEquals(12.0, runBlocking { device.settings() }.num("stream_fps"), 0.0)
        rule.tap("Volver la pantalla HDMI al directo")
        rule.await { runBlocking { device.status() }.obj("hdmi")!!.str("mode") == "live" }
        rule.session.prefs.recorderURL = "http://127.0.0.1:1"
        rule.tap("Aplicar")
        rule.waitForText("No se pudo: ", substring = true)
    }
}
