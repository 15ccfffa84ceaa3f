package ai.vallera.hub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Session(application: Application) : AndroidViewModel(application) {
    val events: EventStore = EventStore(application)
    val prefs: Prefs = Prefs(application)

    /**
     * Null when Config.cloudUrl is null; refresh then does nothing and loadRoster_gIAlu_s succeeds
     * without loading.
     */
    val api: CloudAPI? = Config.cloudUrl?.let { CloudAPI(it, prefs) }

    /**
     * Carga /me y luego guerreros, tarjetas, resultados y apuestas; los admins cargan
     * además usuarios, grants, estadísticas y capturas. Cualquier fallo queda en cloudError.
     */
    fun refresh(): Job = viewModelScope.launch {
        val api = api ?: return@launch
        try {
            me = Me.from(api.post("/me"))
            cloudError = null
            prefs.name = me.name
            prefs.role = me.role.key

            if (prefs.profileDirty) pushProfile()

            loadWarriors_IoAF18A()
            loadRosters()
            loadResults_IoAF18A()
            syncBets()
            // El resto solo lo carga un admin.
            if (isAdmin()) {
                loadUsers_IoAF18A()
                loadGrants_IoAF18A()
                loadStats_IoAF18A()
                loadCaptures()
            }
        } catch (e: Exception) {
            // Any failing step stops the remaining loads; data loaded before the failure stays in
            // place.
            cloudError = e.message ?: tr("sin conexión con la nube")
        }
    }

    /** Recarga guerreros, tarjetas y apuestas, sin /me ni galería. */
    fun resume(): Job = viewModelScope.launch {
        loadWarriors_IoAF18A()
        loadRosters()
        syncBets()
    }

    /** Carga roster/{slug}.json de un solo evento y lo guarda en memoria y en Prefs. */
    suspend fun loadRoster_gIAlu_s(slug: String): Result<Unit> = runCatching {
        val api = api ?: return@runCatching
        val body = json.parseToJsonElement(String(api.getPublic("roster/$slug.json"), Charsets.UTF_8)).jsonObject
        // A body without "robots" still stores the slug, with an empty map.
        val robots = body["robots"]?.jsonObject ?: JsonObject(emptyMap())
        val map = robots.mapValues { (_, value) ->
            val o = value.jsonObject
            RosterEntry(
                robot = o.str("robot"), pilot = o.str("pilot"),
                details = o.str("details"), comments = o.str("comments"),
                photo = o["photo"]?.jsonPrimitive?.content, updated = o.str("updated"),
            )
        }
        // Builds a new map rather than mutating; a reload of the same slug replaces its entries.
        rosters = rosters + (slug to map)
        prefs.roster(slug, map)
    }

    /** Carga las tarjetas de cada evento próximo. */
    suspend fun loadRosters() {
        // Per-event failures are caught as Result and ignored here, so one bad roster doesn't stop
        // the others.
        for (event in events.upcoming) loadRoster_gIAlu_s(event.slug)
    }

}
