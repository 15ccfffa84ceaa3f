package ai.vallera.hub

import android.app.Application
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.io.FileOutputStream

/*
 * This file shows part of the Session class: the launchers for upload, recorder
 * send, HDMI live and the MJPEG stream, the frame state, and teardown.
 * Members used here and declared in other parts of the class:
 *   val captures: CaptureStore
 *   val api: CloudAPI?
 *   var bouts: List<Bout>
 *   var uploading: Map<String, Float>
 *   fun setLinkError(s: String?)
 *   fun setBusy(s: String?)
 *   val recorder: RecorderClient
 *   suspend fun loadCaptures(force: Boolean)
 *   fun disconnect()
 */

// region Controller

class Session(application: Application) : AndroidViewModel(application) {

    /** Sube vídeo, póster y metadatos de la captura a la nube propia. */
    fun upload(b: Bout) = viewModelScope.launch {
        // Without a cloud, nothing is marked as uploading.
        val cloud = api ?: run {
            setLinkError(tr("Sin nube configurada"))
            return@launch
        }
        uploading = uploading + (b.id to 0f)
        try {
            val url = cloud.putOwn(captures.videoFile(b), "${b.s3KeyPrefix}/video.mp4", "video/mp4")
            // Progress reaches 0.8 once the video is stored. The poster and metadata make up the
            // rest.
            uploading = uploading + (b.id to 0.8f)
            // El póster es opcional: si falla, la subida sigue.
            runCatching {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(captures.videoFile(b).path)
                // Seek time is in microseconds: half the duration, capped at 1.5 s. A 2 s bout
                // seeks to 1,000,000; a 10 s bout is capped at 1,500,000.
                val frameAtTime = retriever.getFrameAtTime(
                    minOf(1_500_000L, (500_000 * b.durationSeconds).toLong()),
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
                retriever.release()
                if (frameAtTime != null) {
                    val poster = File(getApplication<Application>().cacheDir, "poster-${b.id}.jpg")
                    // Keeps the aspect ratio at a width of 640. A 1920×1080 frame gives 360. A
                    // zero width throws, and runCatching absorbs it, so the poster is skipped.
                    val height = frameAtTime.height * 640 / frameAtTime.width
                    FileOutputStream(poster).use { stream ->
                        Bitmap.createScaledBitmap(frameAtTime, 640, height, true)
                            .compress(Bitmap.CompressFormat.JPEG, 72, stream)
                    }
                    cloud.putOwn(poster, "${b.s3KeyPrefix}/poster.jpg", "image/jpeg")
                }
            }
            val meta = File(getApplication<Application>().cacheDir, "meta-${b.id}.json")
            val json = JsonObject(
                mapOf(
                    "id" to JsonPrimitive(b.id.lowercase()),
                    "title" to JsonPrimitive(b.title),
                    "event" to JsonPrimitive(b.event),
                    "robotA" to JsonPrimitive(b.robotA),
                    "robotB" to JsonPrimitive(b.robotB),
                    "durationSeconds" to JsonPrimitive(b.durationSeconds),
                    "recordedAt" to JsonPrimitive(b.date),
                    "origin" to JsonPrimitive(b.origin),
                    "device" to JsonPrimitive("Android"),
                )
            )
            meta.writeText(json.toString())
            cloud.putOwn(meta, "${b.s3KeyPrefix}/meta.json", "application/json")
            // The URL is saved only after the video and metadata uploads succeed. Any failure
            // before this leaves the bout without a videoUrl.
            captures.update(b.copy(videoUrl = url))
            bouts = captures.bouts
            loadCaptures(true)
        } catch (e: Exception) {
            setLinkError(tr("No se pudo subir: {0}", e.message))
        }
        // Reached on success and on failure, so the progress entry never lingers.
        uploading = uploading - b.id
    }

    fun sendToRecorder(b: Bout, play: Boolean) = viewModelScope.launch {
        setBusy(tr("Enviando al Recorder…"))
        try {
            // Solo se sube si el Recorder aún no tiene el replay.
            val rrid = b.replayID ?: recorder.uploadReplay(captures.videoFile(b), b).also { uploaded ->
                captures.update(b.copy(replayID = uploaded))
                bouts = captures.bouts
            }
            if (play) {
                recorder.hdmiReplay(rrid)
            }
        } catch (e: Exception) {
            setLinkError(e.message)
        }
        setBusy(null)
    }

    fun hdmiLive() = viewModelScope.launch {
        // Failures are ignored.
        runCatching { recorder.hdmiLive() }
    }

    // ── MJPEG ──
    var frame: Bitmap? by mutableStateOf(null)
    private var streamJob: Job? = null

    fun startStream(which: String) {
        // Cancels any previous collector first, so only one stream writes to frame.
        stopStream()
        streamJob = viewModelScope.launch {
            // Stream errors are swallowed. The stream just ends and the last frame stays shown.
            recorder.mjpeg(which)
                .catch { }
                .collect { frame = it }
        }
    }

    fun stopStream() {
        streamJob?.cancel()
        streamJob = null
        frame = null
    }

    override fun onCleared() {
        disconnect()
        stopStream()
    }

    enum class Link { IDLE, JOINING, SEARCHING, CONNECTED, FAILED }
}

// endregion
