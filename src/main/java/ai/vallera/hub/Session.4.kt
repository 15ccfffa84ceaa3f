package ai.vallera.hub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

// This file holds one section of the Session view model: bet placement, loading and
// downloading fight captures, and caching warrior photos. The members it relies on
// but does not declare here are listed below.
//
// Used here, declared in other parts:
//   val captures: CaptureStore
//   val me: Me
//   var points: Int
//   var results: Map<String, String>
//   var payout: Pair<String, Int>
//   var betsVersion: Int
//   var cloudCaptures: List<CloudCapture>
//   var cloudCapturesAt: Long
//   var capturesError: String?
//   var downloadingCloud: Map<String, Float>
//   val isAdmin: Boolean
//   val competes: Boolean
//   var bouts: List<Bout>
//   fun spend(n: Int): Boolean
class Session(app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs(app)
    val api = CloudAPI.make(prefs)
    private val events = EventStore(app)

    private fun applyBets(slug: String, o: JsonObject) {
        val pointsWon = events.applyCloud(slug, o)
        (o["balance"] as? JsonPrimitive)?.content?.toIntOrNull()?.let {
            points = it; prefs.points = it
        }
        // Once the event has a winner, remember it.
        events.cloud(slug)?.winner?.let { results = results + (slug to it) }
        // The payout is shown only when points were won. The winner name is empty if the event has
        // none.
        if (pointsWon > 0) payout = (events.cloud(slug)?.winner ?: "") to pointsWon
        betsVersion++
    }

    /** A `null` result means the bet went through; otherwise it is what to show. */
    suspend fun placeBet(slug: String, robot: String, amount: Int): String? {
        val api = api
        // With no cloud, points are spent locally. When spend refuses the amount, the bet is not
        // recorded.
        if (api == null) return if (spend(amount)) {
            events.placeBet(slug, robot, amount); betsVersion++; null
        } else tr("No te llegan los puntos.")
        // A competitor cannot bet on their own robot.
        if (competes && me.robot.isNotEmpty() && me.robot.robotKey() == robot.robotKey())
            return tr("No puedes apostar por tu propio robot.")
        return try {
            val r = api.post("/bet", mapOf("event" to slug, "robot" to robot, "points" to amount))
            applyBets(slug, r)
            null
        } catch (error: CloudError) {
            error.message
        } catch (error: Exception) {
            tr("Sin Internet: la quiniela es la misma para todos y necesita conexión.")
        }
    }

    suspend fun loadCaptures(force: Boolean = false) {
        val api = api ?: return
        if (!isAdmin) return
        // Reuse the list for a minute unless forced or a link has expired.
        val fresh = System.currentTimeMillis() - cloudCapturesAt < 60_000
        if (!force && fresh && cloudCaptures.all { !it.expired }) return
        try {
            val r = api.post("/captures")
            cloudCaptures = r["captures"]?.jsonArray?.mapNotNull {
                CloudCapture.from(it.jsonObject)
            } ?: emptyList()
            cloudCapturesAt = System.currentTimeMillis()
            capturesError = null
        } catch (e: Exception) {
            capturesError = e.message
        }
    }

    /** Downloads a cloud capture and adds it to the local captures. */
    fun downloadCapture(c: CloudCapture) = viewModelScope.launch {
        val api = api ?: return@launch
        // An entry here means a download of this id is running, so a second request is ignored.
        // The entry is removed after both success and failure.
        if (downloadingCloud[c.id] != null) return@launch
        // The links in the list may have expired; take fresh ones before pulling.
        if (c.expired) loadCaptures(force = true)
        // A capture missing from the list is no longer in S3.
        val cap = cloudCaptures.firstOrNull { it.id == c.id } ?: run {
            capturesError = tr("Ese combate ya no está en S3.")
            return@launch
        }
        downloadingCloud = downloadingCloud + (c.id to 0f)
        try {
            val target = captures.videoFile(
                Bout(cap.id, "", "", "", "", "", 0.0, 0, ""),
            )
            // The download goes to a side file and is renamed only once complete, so a
            // half-finished download never sits at the video path.
            val part = File(target.parentFile, "video.mp4.part")
            api.fetch(cap.video, part) { f ->
                downloadingCloud = downloadingCloud + (c.id to f)
            }
            // Any earlier file at the target is removed first, so the rename does not collide with
            // it.
            target.delete()
            if (!part.renameTo(target)) throw CloudError(0, tr("no se pudo guardar el vídeo"))

            // Read the duration from the file when the cloud has none.
            var seconds = cap.durationSeconds
            if (seconds <= 0) try {
                val info = android.media.MediaMetadataRetriever()
                info.setDataSource(target.path)
                // The metadata duration is in milliseconds, so "83500" becomes 83.5 seconds. A
                // missing or unreadable value leaves 0.
                seconds = (info.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION,
                )?.toDoubleOrNull() ?: 0.0) / 1000.0
                info.release()
            } catch (_: Throwable) {
            }
            val bout = Bout(
                id = cap.id,
                title = cap.displayTitle,
                eventSlug = cap.eventName,
                date = cap.recordedAt.ifEmpty { cap.modified }.ifEmpty { cap.date },
                leftName = cap.robotA.ifEmpty { "—" },
                rightName = cap.robotB.ifEmpty { "—" },
                duration = seconds,
                size = target.length(),
                home = if (cap.ownerName.isEmpty()) tr("Descargado de S3")
                else tr("De S3 · lo subió {0}", cap.ownerName),
                sourcePrefix = cap.prefix,
            )
            captures.add(bout)
            bouts = captures.bouts
        } catch (e: Exception) {
            capturesError = tr("No se pudo descargar «{0}»: {1}", cap.displayTitle, e.message)
        }
        downloadingCloud = downloadingCloud - c.id
    }

    suspend fun warriorPhoto(ref: String): File? {
        val api = api ?: return null
        val key = ref.removePrefix("warrior:").removePrefix("public/")
        val path = key.substringBefore("?")
        // The query part goes into the file name: a new link is a new file.
        val tag = key.substringAfter("?", "")
        // For example, "warrior:public/a/b.jpg?v=2" is cached as "a_b.jpg@v=2".
        val file = File(getApplication<Application>().cacheDir, "$path@$tag".replace("/", "_").replace(":", "-"))
        if (file.exists()) return file
        return runCatching {
            // The file is written only after the fetch returns, so a failed fetch leaves no file
            // behind. Any failure gives null.
            file.writeBytes(api.getPublic(path)); file
        }.getOrNull()
    }
}
