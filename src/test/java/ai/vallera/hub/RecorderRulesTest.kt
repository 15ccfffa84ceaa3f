/*
 * Pins down, without any screen, how Recorder status, MJPEG streams, the local bout store and
 * cloud captures are parsed, kept and labelled. Each test builds its input inline and asserts the
 * derived values, so the expected strings fix the exact formatting.
 */
package ai.vallera.hub

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecorderRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun obj(text: String) = json.parseToJsonElement(text).jsonObject

    @Test fun aPartialStatusFallsBackFieldByField() {
        val s = RecorderStatus.from(obj("""{"name":"R","camera":{"connected":"true","error":5},"hdmi":{}}"""))
        // The string "true" still counts as connected, and a numeric error is dropped to null.
        // Missing model, profile and free space fall back to "cámara", "—" and 0.
        assertEquals(listOf(true, "cámara", "—", false, 0L), listOf(s.cameraConnected, s.cameraModel, s.profile, s.hdmi, s.freeBytes))
        assertNull(s.cameraError)
        assertNull(s.recording)
        val busy = RecorderStatus.from(obj("""{"camera":{"profile":{"width":1920,"height":1080,"fps":29.97}},"recording":{"title":"x"}}"""))
        // An fps of 29.97 is shown as 29, cut rather than rounded.
        assertEquals("1920×1080 @ 29", busy.profile)
        assertNotNull(busy.recording)
    }

    @Test fun mjpegGivesOneFramePerPart() = MockWebServer().use { server ->
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        // Two identical parts, each with its own length header and a trailing CRLF, must give
        // exactly two frames.
        val part = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray() + jpeg + "\r\n".toByteArray()
        server.enqueue(MockResponse().setHeader("Content-Type", "multipart/x-mixed-replace; boundary=frame")
            .setBody(Buffer().write(part).write(part)))
        val frames = runBlocking { RecorderClient(server.url("/").toString()).mjpeg("depth").toList() }
        assertEquals(2, frames.size)
        assertEquals("/stream/depth", server.takeRequest().path)
    }

    @Test fun theCaptureStoreKeepsOneBoutPerIdAndDeletesItsFolder() {
        val store = CaptureStore(app)
        val one = Bout("B1", "t", "e", "2026-12-16", "A", "B", 1.0, 10, "o")
        store.add(one)
        store.add(one.copy(id = "B2"))
        store.add(one.copy(title = "t2"))
        // Re-adding B1 with a new title replaces its entry instead of adding a second one, and B2
        // stays first.
        assertEquals(listOf("B2" to "t", "B1" to "t2"), store.bouts.map { it.id to it.title })
        store.videoFile(one).apply { parentFile!!.mkdirs(); writeText("v") }
        store.delete(one)
        assertFalse(store.videoFile(one).parentFile!!.exists())
        // A new store over the same app reads the persisted index back.
        assertEquals(listOf("B2"), CaptureStore(app).bouts.map { it.id })
        File(app.filesDir, "bouts/index.json").writeText("{not a list")
        // A corrupt index gives an empty list rather than an exception.
        assertEquals(emptyList<Bout>(), CaptureStore(app).bouts)
    }

    @Test fun aBoutLandsUnderItsEventSlugAndDay() {
        val bout = Bout("AB1", "", "Café Cup", "2026-12-16T10:00:00", "", "", 0.0, 0, "")
        // The event becomes a lowercase slug without the accent, only the date part of the
        // timestamp is kept, and the id is lowercased.
        assertEquals("captures/cafe-cup/2026-12-16/ab1", bout.s3KeyPrefix)
    }

    @Test fun cloudCapturesNeedAnIdAndAVideoAndLabelThemselves() {
        // Without a video the capture is rejected as null.
        assertNull(CloudCapture.from(obj("""{"id":"x"}""")))
        val c = CloudCapture.from(obj("""{"id":"x","video":"http://v","event":"semi-final","date":"2026-12-16",
            "bytes":3145728,"videoBytes":1048576,"depth":"d","meta":{"durationSeconds":125.7}}"""))!!
        assertEquals("Semi final", c.displayTitle)
        // With no owner the label says "alguien", and 1048576 bytes show as 1024 kB. The cloud
        // figure of 2,0 MB matches bytes minus videoBytes (3145728 − 1048576 = 2097152). The 125.7
        // s show as 2:05, with the fraction cut.
        assertEquals("alguien · 2026-12-16 · vídeo 1024 kB · nube 2,0 MB · 2:05", c.facts)
        assertEquals("T · 2026-12-16 10:30", CloudCapture.from(obj("""{"id":"x","video":"v","ownerName":"T",
            "meta":{"title":"Final","recordedAt":"2026-12-16T10:30:59"}}"""))!!.let { "${it.ownerName} · ${it.whenLabel}" })
    }
}
