package ai.vallera.hub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// This file shows part 3 of 9 of the Session class. It covers editing a participant
// and loading the warriors, results and bets from the cloud API. The other parts hold
// the remaining members. Members used here but declared in other parts:
//   var warriors: List<Warrior>
//   var results: Map<String, String>
//   val isAdmin: Boolean
//   suspend fun loadRoster(slug: String): Result<Unit>
//   private fun applyBets(slug: String, o: JsonObject)
class Session(
    application: Application,
    private val prefs: Prefs = Prefs(application),
    private val events: EventStore = EventStore(application),
    private val api: CloudAPI? = APIClient.client,
) : AndroidViewModel(application) {

    /**
     * Returns null on success, otherwise a message to show.
     */
    suspend fun editParticipant(
        slug: String,
        p: Pilot,
        pilot: String,
        robot: String,
        details: String,
        comments: String,
        photo: File?,
    ): String? {
        val client = api ?: return tr("Sólo la organización, y con Internet.")
        if (!isAdmin) return tr("Sólo la organización, y con Internet.")
        return try {
            val photoKey = photo?.let {
                // The photo is uploaded first under a fresh random key so the post below can
                // reference it; an upload failure skips both posts and returns its message.
                client.putOwn(it, "edits/${UUID.randomUUID()}.jpg", "image/jpeg")
            }
            // A pilot linked to a warrior has their profile edited and the warriors reloaded;
            // otherwise the event's roster entry is posted and the roster reloaded.
            if (p.warriorID != null) {
                client.post(
                    "/profile-of",
                    mutableMapOf(
                        "identity" to p.warriorID,
                        "name" to pilot,
                        "details" to details,
                        "comments" to comments,
                    ).apply {
                        // A blank robot name is left out of the request.
                        if (robot.isNotBlank()) put("robot", robot)
                        photoKey?.let { put("photoKey", it) }
                    },
                )
                loadWarriors()
            } else {
                client.post(
                    "/roster",
                    mutableMapOf(
                        "event" to slug,
                        "robot" to p.robot,
                        "pilot" to pilot,
                        "details" to details,
                        "comments" to comments,
                    ).apply { photoKey?.let { put("photoKey", it) } },
                )
                loadRoster(slug)
            }
            null
        } catch (e: Exception) {
            e.message
        }
    }

    suspend fun loadWarriors(): Result<Unit> {
        // With no client this succeeds without touching the current warriors.
        val client = api ?: return Result.success(Unit)
        return runCatching {
            val response = client.post("/warriors")
            warriors = response["warriors"]?.jsonArray.orEmpty()
                .map { it.jsonObject }
                .map {
                    Warrior(
                        id = it.str("id"),
                        name = it.str("name"),
                        robot = it.str("robot"),
                        details = it.str("details"),
                        comments = it.str("comments"),
                        photoKey = it["photo"]?.jsonPrimitive?.content,
                        updated = it.str("updated"),
                    )
                }
                .filter { it.id !in prefs.hidden }
        }
    }

    suspend fun loadResults(): Result<Unit> {
        val client = api ?: return Result.success(Unit)
        return runCatching {
            val response = client.post("/results")
            val json = response["results"]?.jsonObject
            // A response without "results" leaves the previous results unchanged, while a missing
            // "warriors" list clears the warriors.
            json?.let {
                results = it.mapValues { (_, value) -> value.jsonObject.str("winner") }
            }
        }
    }

    suspend fun syncBets() {
        val client = api ?: return
        // Each event is fetched on its own, so a failed request skips only that event's bets and
        // the loop continues.
        events.upcoming.forEach { event ->
            runCatching { client.post("/bets", mapOf("event" to event.slug)) }
                .getOrNull()
                ?.let { applyBets(event.slug, it) }
        }
    }

}
