package ai.vallera.hub

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Reporting warriors, hiding and unhiding them, declaring a winner, deleting the account,
// spending and crediting points, and connecting to the recorder. Members used here that
// are declared elsewhere in Session:
//   var me: Me
//   var points: Int
//   var warriors: List<Warrior>
//   var link: Link
//   var linkError: String?
//   var status: RecorderStatus?
//   var remote: List<Capture>
//   var bouts: List<Bout>
//   val recorder: RecorderClient
//   fun refresh(): Job
//   suspend fun loadWarriors(): Result<Unit>
//   suspend fun loadResults(): Result<Unit>
//   suspend fun syncBets()
//   private fun startWatcher()
//   suspend fun refreshCaptures()
class Session (application: Application) : AndroidViewModel(application) {

    private var watcher: Job? = null
    val prefs = Prefs(application)

    private val identity: CognitoIdentity? =
        if (BootConfig.hasSignInWithApple) CognitoIdentity(application, BootConfig.IDENTITY_POOL_ID) else null
    private val captures = CaptureStore(application.cacheDir)
    private val wifi = WifiJoiner(application)
    // Sin identidad no hay backend: las llamadas remotas se omiten.
    private val api: CloudAPI? =
        identity?.let { CloudAPI(BootConfig.API_BASE_URL, BootConfig.REGION, it) }

    enum class Link { IDLE, JOINING, SEARCHING, CONNECTED, FAILED }

    // MARK: - Reputación · reporte · bloqueo

    /** Reporta a un guerrero (best-effort) y lo oculta. */
    suspend fun report(warriorID: String, reason: String) {
        // Failures and a missing backend are swallowed so the warrior is always hidden.
        runCatching { api?.post("/report", mapOf("warrior" to warriorID, "reason" to reason)) }
        hide(warriorID)
    }

    fun hide(warriorID: String) {
        prefs.hidden = prefs.hidden + warriorID
        warriors = warriors.filter { it.id != warriorID }
    }

    fun unhideAll() {
        prefs.hidden = emptySet()
        // Reloads because hidden warriors were filtered out of the current list.
        viewModelScope.launch { loadWarriors() }
    }

    /**
     * Returns null on success or the error message. If posting fails, results and bets are not
     * reloaded.
     */
    suspend fun declareWinner(slug: String, robot: String) = try {
        api?.post("/result", mapOf("event" to slug, "robot" to robot))
        loadResults()
        syncBets()
        null
    } catch (e: Exception) { e.message }

    /**
     * Borra tu cuenta en el servidor y reinicia el estado local con un guerrero nuevo.
     * Devuelve el mensaje de error, o null si salió bien.
     */
    suspend fun deleteAccount(): String? = try {
        // Server deletion runs first: if it throws, no local state is reset and its message is
        // returned. Without an identity, only the local reset happens.
        api?.post("/delete-me")
        identity?.reset()
        prefs.clear()
        captures.reset()
        bouts = emptyList()
        points = 1000
        me = Me(name = RobotNames.random().also { prefs.name = it })
        refresh()
        null
    } catch (e: Exception) {
        e.message
    }

    fun spend(n: Int): Boolean {
        // Refuses rather than letting the balance drop below the amount spent.
        if (points < n) return false
        points -= n
        prefs.points = points
        return true
    }

    fun credit(n: Int) {
        points += n
        prefs.points = points
    }

    /**
     * Se une al WiFi del Recorder si está activado y lo busca hasta 15 veces, una por
     * segundo; al conectar trae las grabaciones y arranca el vigilante.
     */
    fun connect(): Job = viewModelScope.launch {
        // Ignores a call while a join or search is already running; a CONNECTED link still
        // reconnects.
        if (link == Link.JOINING || link == Link.SEARCHING) return@launch
        linkError = null

        if (prefs.autoJoin) {
            link = Link.JOINING
            wifi.join(prefs.ssid, prefs.password)
        }

        link = Link.SEARCHING
        // Up to 15 attempts with a one-second pause after each failure, so FAILED is reached after
        // about 15 seconds; the first success returns and skips it.
        repeat(15) {
            try {
                status = recorder.status().let(RecorderStatus::from)
                link = Link.CONNECTED
                refreshCaptures()
                startWatcher()
                return@launch
            } catch (t: Exception) {
                linkError = t.message
                delay(1_000)
            }
        }
        link = Link.FAILED
        linkError = tr("No responde en {0}. \u00bfEst\u00e1 encendido el Recorder y este aparato en su WiFi \u00ab{1}\u00bb?", prefs.recorderURL, prefs.ssid)
    }

    fun disconnect() {
        watcher?.cancel()
        wifi.release()
        link = Link.IDLE
        status = null
        remote = emptyList()
    }
}
