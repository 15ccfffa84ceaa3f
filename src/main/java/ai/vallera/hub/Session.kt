package ai.vallera.hub

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

// View model that holds the app's observable state, its stored collaborators and their accessors.
class Session(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)
    /**
     * EventStore is given prefs, so prefs must be declared above it.
     */
    val events = EventStore(app, prefs)
    val captures = CaptureStore(app)

    private val cfg: CloudConfig? = CloudConfig.load(app)
    private val identity: CognitoIdentity? = if (cfg != null) CognitoIdentity(app, cfg) else null
    /**
     * api is null when CloudConfig.load returns null; identity is only built from a loaded config.
     */
    val api: CloudAPI? = if (cfg != null && identity != null) CloudAPI(cfg, identity) else null
    private val wifi = WifiJoiner(app)

    /**
     * False whenever the cloud config failed to load.
     */
    val hasCloud: Boolean get() = api != null

    /** A missing name is replaced by a random robot name, which is stored right away. */
    var me by mutableStateOf(
        Me(
            role = Role.of(prefs.role),
            name = prefs.name.ifEmpty { RobotNames.random().also { prefs.name = it } }
        )
    )

    /** Your leaderboard points, starting from the stored value. */
    var points by mutableStateOf(prefs.points)

    var cloudError by mutableStateOf<String?>(null)
    var warriors by mutableStateOf<List<Warrior>>(emptyList())
    var users by mutableStateOf<List<UserRow>>(emptyList())
    var grants by mutableStateOf<List<Grant>>(emptyList())
    var stats by mutableStateOf<JsonObject?>(null)

    var results by mutableStateOf<Map<String, String>>(emptyMap())

    var payout by mutableStateOf<Pair<String, Int>?>(null)

    var betsVersion by mutableStateOf(0)
    var cloudCaptures by mutableStateOf<List<CloudCapture>>(emptyList())

    /** When the cloud captures were last loaded; 0 until then. */
    var cloudCapturesAt by mutableStateOf(0L)
    var capturesError by mutableStateOf<String?>(null)
    /** Cloud captures being downloaded: name -> progress. */
    var downloadingCloud by mutableStateOf<Map<String, Float>>(emptyMap())

    /** Roster cache keyed by event slug. */
    var rosters by mutableStateOf<Map<String, Map<String, RosterEntry>>>(emptyMap())

    /** The cached roster of an event, else the one stored in the prefs. */
    fun roster(slug: String): Map<String, RosterEntry> =
        rosters[slug] ?: prefs.roster(slug)

    enum class Link { IDLE, JOINING, SEARCHING, CONNECTED, FAILED }

    var link by mutableStateOf(Link.IDLE)
    var linkError by mutableStateOf<String?>(null)
    var status by mutableStateOf<RecorderStatus?>(null)
    /** Captures stored on the recorder. */
    var remote by mutableStateOf<List<Capture>>(emptyList())
    /** Names currently being downloaded: name -> progress. */
    var downloading by mutableStateOf<Map<String, Float>>(emptyMap())

    /** Bouts stored locally. */
    var bouts by mutableStateOf(captures.bouts)

    private var streamJob: Job? = null

    private var watcher: Job? = null

    /**
     * Any role whose level is at or above ADMIN counts.
     */
    fun isAdmin(): Boolean = me.role.level >= Role.ADMIN.level
    fun isRoot(): Boolean = me.role == Role.ROOT
    /**
     * An empty robot name never matches, even if the pilot's robot is also empty.
     */
    fun isMine(p: Pilot): Boolean =
        competes && me.robot.isNotEmpty() && robotKey(me.robot) == robotKey(p.robot)
    val competes: Boolean get() = me.role.level >= Role.WARRIOR.level
    var uploading by mutableStateOf<Map<String, Float>>(emptyMap())

    var busy by mutableStateOf<String?>(null)

    /**
     * Initializers and init blocks run in textual order, so refresh() runs before the frame
     * initializer below has run.
     */
    init {
        refresh()
    }

    private var frame by mutableStateOf<Any?>(null)

    /**
     * Builds a new client on every access from the current prefs.recorderURL, so a changed URL
     * applies on the next use.
     */
    val recorder: RecorderClient
        get() = RecorderClient(prefs.recorderURL)
}
