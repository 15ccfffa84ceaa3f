/*
 * Wraps the recorder's HTTP API in suspend functions and one Flow of decoded frames. Each JSON
 * endpoint builds its address with url(), sends the request through call() on the short-timeout
 * client, and parses the text reply, while any non-2xx status becomes a RecorderError. The video
 * download and the MJPEG stream use a second client with no read timeout, because their bodies can
 * stay open a long time. Blocking work is moved onto Dispatchers.IO.
 */
package ai.vallera.hub

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente del recorder: capturas, grabación remota, settings y streaming MJPEG.
 */
class RecorderClient(val baseURL: String) {

    /**
     * Carries the HTTP status so callers can branch on it. The message is the server's body or a
     * fallback text.
     */
    class RecorderError(val status: Int, message: String) : Exception(message)

    /**
     * Short-call client: a connection must open within 4 s, and each read may wait up to 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Stream largo (MJPEG / descargas): sin lectura acotada.
    private val stream = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json".toMediaType()

    /**
     * Joins with exactly one separator. For example, "abc/" and "/status" give "abc/status".
     */
    private fun url(path: String) = baseURL.trimEnd('/') + "/" + path.trimStart('/')

    /**
     * Executes synchronously, so callers must already be off the main thread. The body is read
     * before the status check so that an error can carry the server's text.
     */
    private fun call(req: Request): String {
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // An empty error body falls back to a text with the code. For example, 404 gives
                // "Recorder 404".
                throw RecorderError(resp.code, body.ifEmpty { "Recorder ${resp.code}" })
            }
            return body
        }
    }

    // ─── Endpoints ────────────────────────────────────────────────────────────

    suspend fun status(): JsonObject = withContext(Dispatchers.IO) {
        json.parseToJsonElement(call(Request.Builder().url(url("status")).build())).jsonObject
    }

    suspend fun captures(): List<Capture> = withContext(Dispatchers.IO) {
        // Expects a top-level array whose elements are objects; any other shape throws. The byte
        // sizes come back from num and are widened to Long.
        json.parseToJsonElement(call(Request.Builder().url(url("captures")).build())).jsonArray.map { el ->
            val o = el.jsonObject
            Capture(
                o.str("id"), o.str("title"), o.str("event"), o.str("recordedAt"),
                o.str("robotA"), o.str("robotB"), o.num("durationSeconds"),
                o.num("videoBytes").toLong(), o.num("depthBytes").toLong()
            )
        }
    }

    suspend fun startRecording(title: String, event: String, robotA: String, robotB: String): JsonObject =
        withContext(Dispatchers.IO) {
            // Building the body from JsonPrimitive values escapes quotes or other special
            // characters in user-typed names.
            val body = JsonObject(
                mapOf(
                    "title" to JsonPrimitive(title), "event" to JsonPrimitive(event),
                    "robotA" to JsonPrimitive(robotA), "robotB" to JsonPrimitive(robotB)
                )
            ).toString()
            json.parseToJsonElement(
                call(Request.Builder().url(url("recordings/start")).post(body.toRequestBody(JSON)).build())
            ).jsonObject
        }

    suspend fun stopRecording(): JsonObject = withContext(Dispatchers.IO) {
        // The endpoint is a POST with no parameters, so an empty JSON object is sent.
        json.parseToJsonElement(
            call(Request.Builder().url(url("recordings/stop")).post("{}".toRequestBody(JSON)).build())
        ).jsonObject
    }

    suspend fun delete(id: String): String = withContext(Dispatchers.IO) {
        // Returns the raw response text without parsing it.
        call(Request.Builder().url(url("captures/$id")).delete().build())
    }

    /** Descarga el vídeo a [dest] con progreso 0..1. */
    suspend fun downloadVideo(id: String, dest: File, progress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        // Uses the unbounded client so that a large or slow file is not cut off by the 30 s read
        // timeout.
        stream.newCall(Request.Builder().url(url("captures/$id/video.mp4")).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw RecorderError(resp.code, "sin vídeo (${resp.code})")
            val body = resp.body!!
            // contentLength is -1 when the size is unknown. Clamping it to 1 avoids dividing by
            // zero, and the cap below then pins progress at 1 after the first chunk.
            val total = body.contentLength().coerceAtLeast(1L)
            // Creates any missing folders; a failure here surfaces when the output stream is
            // opened.
            dest.parentFile?.mkdirs()
            dest.outputStream().use { out ->
                body.byteStream().use { inp ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Reports after every chunk, on the IO thread. For example, with a total
                        // of 200000 bytes, progress after 131072 bytes is about 0.655.
                        progress((done.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        }
    }

    suspend fun settings(): JsonObject = withContext(Dispatchers.IO) {
        json.parseToJsonElement(call(Request.Builder().url(url("settings")).build())).jsonObject
    }

    suspend fun postSettings(values: Map<String, Any>): JsonObject = withContext(Dispatchers.IO) {
        // Booleans and numbers keep their JSON types. Any other value, such as an enum, is sent as
        // its toString string.
        val body = JsonObject(values.mapValues { (_, v) ->
            when (v) {
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        }).toString()
        json.parseToJsonElement(
            call(Request.Builder().url(url("settings")).post(body.toRequestBody(JSON)).build())
        ).jsonObject
    }

    // ─── Replays ──────────────────────────────────────────────────────────────

    /**
     * Sube el MP4 al recorder (`replays`) con los datos del combate en la query.
     * Devuelve el id de la respuesta (cae al `bout.id` si la respuesta no lo trae).
     */
    suspend fun uploadReplay(file: File, b: Bout): String = withContext(Dispatchers.IO) {
        // Values are URL-encoded as UTF-8, so a space becomes "+". Keys are used as they are.
        fun q(k: String, v: String) = "$k=" + URLEncoder.encode(v, "UTF-8")
        val q = listOf(
            q("id", b.id), q("title", b.title), q("event", b.event),
            q("robotA", b.robotA), q("robotB", b.robotB), q("date", b.date),
            q("duration", b.durationSeconds.toString())
        ).joinToString("&")
        // The MP4 is sent as the raw request body, not as a multipart form.
        val resp = call(
            Request.Builder().url(url("replays?$q"))
                .post(file.asRequestBody("video/mp4".toMediaType())).build()
        )
        // If str gives an empty id, the bout's own id is returned instead.
        json.parseToJsonElement(resp).jsonObject.str("id").ifEmpty { b.id }
    }

    /** Envía el replay [id] a la salida HDMI. */
    suspend fun hdmiReplay(id: String): String = withContext(Dispatchers.IO) {
        // Sends the body {"id": id} and returns the raw reply.
        call(
            Request.Builder().url(url("hdmi/replay"))
                .post(JsonObject(mapOf("id" to JsonPrimitive(id))).toString().toRequestBody(JSON)).build()
        )
    }

    /** Vuelve la salida HDMI al modo en vivo. */
    suspend fun hdmiLive(): String = withContext(Dispatchers.IO) {
        call(Request.Builder().url(url("hdmi/live")).post("{}".toRequestBody(JSON)).build())
    }

    /**
     * Stream MJPEG (`stream/[which]`): emite un [Bitmap] por cada frame que se
     * pueda decodificar; cierra la conexión al salir.
     */
    fun mjpeg(which: String): Flow<Bitmap> = flow {
        // The request starts only when the flow is collected. Leaving the flow closes the response
        // through use.
        stream.newCall(Request.Builder().url(url("stream/$which")).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw RecorderError(resp.code, "sin vídeo (${resp.code})")
            val source = resp.body!!.source()
            // Handles one multipart part per pass. Boundary lines and other headers are ignored;
            // only Content-Length matters.
            frames@ while (!source.exhausted()) {
                // Cabeceras de la parte hasta la línea vacía; después, Content-Length bytes de JPEG.
                var length = -1
                while (true) {
                    // A null line means the stream ended partway through the headers, so the whole
                    // loop stops.
                    val line = source.readUtf8Line() ?: break@frames
                    // A blank line seen before any Content-Length, such as one right after a
                    // boundary, is skipped because length is still -1.
                    if (line.isEmpty() && length >= 0) {
                        // Blocks until exactly length bytes have arrived.
                        val bytes = source.readByteArray(length.toLong())
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        // Frames that fail to decode are dropped, and reading continues with the
                        // next part.
                        if (bmp != null) emit(bmp)
                        continue@frames
                    }
                    if (line.startsWith("Content-Length:", ignoreCase = true)) {
                        // A malformed or negative value resets length to -1, so that part's blank
                        // line triggers no read. For example, "Content-Length: 5120" gives 5120.
                        length = line.substringAfter(":").trim().toIntOrNull()?.takeIf { it >= 0 } ?: -1
                    }
                }
            }
        }
    }.flowOn(Dispatchers.IO)
}
