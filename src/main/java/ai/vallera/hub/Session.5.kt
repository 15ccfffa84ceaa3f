package ai.vallera.hub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlin.Result
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class Session(application: Application, private val prefs: Prefs, private val api: CloudAPI?)
    : AndroidViewModel(application) {

    /** Refresh the live users directory. Offline the directory is left as it is. */
    suspend fun loadUsers(): Result<Unit> = runCatching {
        // Offline the block is skipped, but a reply without a "users" array empties the list.
        api?.post("/users")?.let { r ->
            users = r["users"]?.jsonArray?.map { it.jsonObject }
                ?.map { UserRow(str(it, "identity"), Role.of(str(it, "role")), str(it, "name"), str(it, "robot"), str(it, "since")) }
                ?: emptyList()
        }
    }

    /** Refresh the live grants directory. Offline the directory is left as it is. */
    suspend fun loadGrants(): Result<Unit> = runCatching {
        api?.post("/grants")?.let { r ->
            grants = r["grants"]?.jsonArray?.map { it.jsonObject }?.map(::grant) ?: emptyList()
        }
    }

    private fun grant(o: JsonObject): Grant {
        // A "uses" of 0 or -3 becomes 1, so a grant always allows at least one use.
        val code: String = str(o, "code"); val role: String = str(o, "role"); val name: String = str(o, "name"); val note: String = str(o, "note"); val issuerName: String = str(o, "issuerName"); val expires: String = str(o, "expires"); val uses: Int = num(o, "uses").toInt().coerceAtLeast(1)
        return Grant(
            code, role,
            name, note, issuerName, expires, uses,
            redeemed = o["redeemed"]
                ?.jsonArray?.size ?: 0,
            url = str(o, "url").takeIf { it.isNotEmpty() } ?: "vallera://upgrade/${str(o, "code")}",
        )
    }

    /** Fetch the aggregate metrics from the cloud. Offline the stats are cleared. */
    suspend fun loadStats(): Result<Unit> = runCatching {
        // Unlike users and grants, offline this sets stats to null.
        stats = api?.post("/stats")
    }

    /** Save the user's own details. Updates us right away (name is local), then pushes to the cloud. */
    suspend fun saveProfile(name: String, email: String, robot: String? = null, details: String? = null, comments: String? = null): String? {
        prefs.name = name
        me = me.copy(name = name, email = email, robot = robot ?: me.robot, details = details ?: me.details, comments = comments ?: me.comments)
        if (api == null) return null
        // The flag is set before the push, so a failed push leaves it set; only a parsed server
        // reply clears it.
        prefs.profileDirty = true
        return pushProfile()
    }

    private suspend fun pushProfile(): String? {
        val api = this.api ?: return null
        // Robot fields are sent only for competing users.
        val body = buildMap<String, String?> { put("name", me.name); put("email", me.email); if (competes) { put("robot", me.robot); put("details", me.details); put("comments", me.comments) } }
        return try { me = Me.from(api.post("/profile", body)); prefs.profileDirty = false; loadWarriors(); null }
        catch (e: Exception) { e.message }
    }

    /** Upload the user's own robot photo, then save the profile again. */
    suspend fun uploadRobotPhoto(file: File): String? {
        // Offline the upload is skipped and the profile is still saved. An upload failure returns
        // its message without saving.
        try { api?.putOwn(file, "robot.jpg", "image/jpeg") } catch (e: Exception) { return e.message }
        return try { saveProfile(me.name, me.email, me.robot, me.details, me.comments); null } catch (e: Exception) { e.message }
    }

}
