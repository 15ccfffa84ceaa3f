package ai.vallera.hub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Session(app: Application) : AndroidViewModel(app) {

    enum class Link { IDLE, JOINING, SEARCHING, CONNECTED, FAILED }

    private var watcher: Job? = null
    private val captures = CaptureStore(app)

    // Polls the recorder status every 3 seconds until it fails or the scope ends.
    private fun startWatcher() {
        // Cancelling first makes a repeated call replace the running poll loop instead of adding a
        // second one.
        watcher?.cancel()
        watcher = viewModelScope.launch {
            while (isActive) {
                // The delay comes before the read, so the first status arrives 3 seconds after
                // start.
                delay(3000)
                try {
                    val s = RecorderStatus.from(recorder.status())
                    setStatus(s)
                } catch (e: Exception) {
                    // Returning ends polling after the first failed read; it restarts only through
                    // startWatcher.
                    setLink(Link.FAILED); setLinkError(tr("Se perdió el Recorder: {0}", e.message)); return@launch
                }
            }
        }
    }

    suspend fun refreshCaptures() {
        runCatching { setRemote(recorder.captures()) }.exceptionOrNull()?.let { setLinkError(it.message) }
    }

    /**
     * Null means success; otherwise the exception message is returned.
     */
    suspend fun startRecording(title: String?, event: String?, a: String?, b: String?): String? =
        try { recorder.startRecording(title, event, a, b); setStatus(RecorderStatus.from(recorder.status())); null }
        catch (e: Exception) { e.message }

    suspend fun stopRecording(): String? =
        try { recorder.stopRecording(); setStatus(RecorderStatus.from(recorder.status())); refreshCaptures(); null }
        catch (e: Exception) { e.message }

    fun download(c: Capture) = viewModelScope.launch { downloadCapture(c, this@Session) }
    fun deleteRemote(c: Capture) = viewModelScope.launch {
        runCatching { recorder.delete(c.id); refreshCaptures() }.exceptionOrNull()?.let { setLinkError(it.message) }
    }
    fun deleteBout(b: Bout) { captures.delete(b); bouts = captures.getBouts() }
}
