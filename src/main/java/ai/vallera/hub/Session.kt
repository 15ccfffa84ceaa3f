package ai.vallera.hub

import android.app.Application
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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

    /** The Arena tab's two modes: controlling the Recorder, or calibrating its camera. */
    enum class Mode { ARENA, CALIBRATION }

    var mode by mutableStateOf(Mode.ARENA)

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
    val isAdmin: Boolean get() = me.role.level >= Role.ADMIN.level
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

    var frame: Bitmap? by mutableStateOf(null)

    /**
     * Builds a new client on every access from the current prefs.recorderURL, so a changed URL
     * applies on the next use.
     */
    val recorder: RecorderClient
        get() = RecorderClient(prefs.recorderURL)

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

            loadWarriors()
            loadRosters()
            loadResults()
            syncBets()
            // El resto solo lo carga un admin.
            if (isAdmin) {
                loadUsers()
                loadGrants()
                loadStats()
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
        loadWarriors()
        loadRosters()
        syncBets()
    }

    /** Carga roster/{slug}.json de un solo evento y lo guarda en memoria y en Prefs. */
    suspend fun loadRoster(slug: String): Result<Unit> = runCatching {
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
        for (event in events.upcoming) loadRoster(event.slug)
    }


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
                        photo = it["photo"]?.jsonPrimitive?.content,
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
        // With no cloud, points are spent locally. When spend refuses the amount, the bet is not
        // recorded.
        if (api == null) return if (spend(amount)) {
            events.placeBet(slug, robot, amount); betsVersion++; null
        } else tr("No te llegan los puntos.")
        // A competitor cannot bet on their own robot.
        if (competes && me.robot.isNotEmpty() && robotKey(me.robot) == robotKey(robot))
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
                val info = MediaMetadataRetriever()
                info.setDataSource(target.path)
                // The metadata duration is in milliseconds, so "83500" becomes 83.5 seconds. A
                // missing or unreadable value leaves 0.
                seconds = (info.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION,
                )?.toDoubleOrNull() ?: 0.0) / 1000.0
                info.release()
            } catch (_: Throwable) {
            }
            val bout = Bout(
                id = cap.id,
                title = cap.displayTitle,
                event = cap.eventName,
                date = cap.recordedAt.ifEmpty { cap.modified }.ifEmpty { cap.date },
                robotA = cap.robotA.ifEmpty { "—" },
                robotB = cap.robotB.ifEmpty { "—" },
                durationSeconds = seconds,
                sizeBytes = target.length(),
                origin = if (cap.ownerName.isEmpty()) tr("Descargado de S3")
                else tr("De S3 · lo subió {0}", cap.ownerName),
                uploaded = cap.prefix,
            )
            captures.add(bout)
            bouts = captures.bouts
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            capturesError = tr("No se pudo descargar «{0}»: {1}", cap.displayTitle, e.message)
        } finally {
            downloadingCloud = downloadingCloud - c.id
        }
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


    /** Refresh the live users directory. Offline the directory is left as it is. */
    suspend fun loadUsers(): Result<Unit> = runCatching {
        // Offline the block is skipped, but a reply without a "users" array empties the list.
        api?.post("/users")?.let { r ->
            users = r["users"]?.jsonArray?.map { it.jsonObject }
                ?.map { UserRow(it.str("identity"), Role.of(it.str("role")), it.str("name"), it.str("robot"), it.str("since")) }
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
        return Grant(
            o.str("code"), o.str("role"),
            o.str("name"), o.str("note"), o.str("issuerName"), o.str("expires"),
            // A "uses" of 0 or -3 becomes 1, so a grant always allows at least one use.
            o.num("uses").toInt().coerceAtLeast(1),
            redeemed = o["redeemed"]
                ?.jsonArray?.size ?: 0,
            url = o.str("url").takeIf { it.isNotEmpty() } ?: "vallera://upgrade/${o.str("code")}",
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


    /** Canjear un upgrade code. Devuelve null si ok, o el mensaje de error. */
    suspend fun redeem(code: String): String? {
        // Without an api the error text is returned, never thrown.
        val a = api ?: return tr("sin nube")
        return try {
            val c = code.trim().uppercase().removePrefix("VALLERA://UPGRADE/")
            val o = a.post("/redeem", mapOf("code" to c))
            me = Me.from(o); prefs.role = me.role.key; prefs.name = me.name
            // Solo un admin recarga usuarios, grants y estadísticas.
            if (isAdmin) { loadUsers(); loadGrants(); loadStats() }
            null
        } catch (e: Exception) { e.message }
    }

    /** Emite un grant y recarga la lista de grants. */
    suspend fun issueGrant(role: Role, name: String, note: String): Result<Grant> = runCatching {
        // A missing api becomes a failed Result rather than a thrown exception.
        val o = (api ?: throw CloudError(0, tr("sin nube")))
            .post("/grant", mapOf("role" to role.key, "name" to name, "note" to note))
        grant(o).also { loadGrants() }
    }

    /** Revoca un código. */
    suspend fun revoke(code: String) {
        // Failures are swallowed; with no api the post is skipped but grants still reload.
        runCatching {
            api?.post("/revoke", mapOf("code" to code)); loadGrants()
        }
    }

    /** Olvida una identidad y recarga usuarios y warriors. */
    suspend fun forget(identityId: String) {
        runCatching {
            api?.post("/forget", mapOf("identity" to identityId)); loadUsers(); loadWarriors()
        }
    }

    /** Despublica los warriors de una identidad. */
    suspend fun unpublish(identityId: String) {
        runCatching {
            api?.post("/unpublish", mapOf("identity" to identityId)); loadWarriors()
        }
    }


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
                    status = RecorderStatus.from(recorder.status())
                } catch (e: Exception) {
                    // Returning ends polling after the first failed read; it restarts only through
                    // startWatcher.
                    link = Link.FAILED; linkError = tr("Se perdió el Recorder: {0}", e.message); return@launch
                }
            }
        }
    }

    suspend fun refreshCaptures() {
        runCatching { remote = recorder.captures() }.exceptionOrNull()?.let { linkError = it.message }
    }

    /**
     * Null means success; otherwise the exception message is returned.
     */
    suspend fun startRecording(title: String, event: String, a: String, b: String): String? =
        try { recorder.startRecording(title, event, a, b); status = RecorderStatus.from(recorder.status()); null }
        catch (e: Exception) { e.message }

    suspend fun stopRecording(): String? =
        try { recorder.stopRecording(); status = RecorderStatus.from(recorder.status()); refreshCaptures(); null }
        catch (e: Exception) { e.message }

    fun download(c: Capture) = viewModelScope.launch { downloadCapture(this@Session, c) }
    fun deleteRemote(c: Capture) = viewModelScope.launch {
        runCatching { recorder.delete(c.id); refreshCaptures() }.exceptionOrNull()?.let { linkError = it.message }
    }
    fun deleteBout(b: Bout) { captures.delete(b); bouts = captures.bouts }


    /** Sube vídeo, póster y metadatos de la captura a la nube propia. */
    fun upload(b: Bout) = viewModelScope.launch {
        // Without a cloud, nothing is marked as uploading.
        val cloud = api ?: run {
            linkError = tr("Sin nube configurada")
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
            // before this leaves the bout without an uploaded key.
            captures.update(b.copy(uploaded = url))
            bouts = captures.bouts
            loadCaptures(true)
        } catch (e: Exception) {
            linkError = tr("No se pudo subir: {0}", e.message)
        }
        // Reached on success and on failure, so the progress entry never lingers.
        uploading = uploading - b.id
    }

    fun sendToRecorder(b: Bout, play: Boolean) = viewModelScope.launch {
        busy = tr("Enviando al Recorder…")
        try {
            // Solo se sube si el Recorder aún no tiene el replay.
            val recorderReplayID = b.replayID ?: recorder.uploadReplay(captures.videoFile(b), b).also { uploaded ->
                captures.update(b.copy(replayID = uploaded))
                bouts = captures.bouts
            }
            if (play) {
                recorder.hdmiReplay(recorderReplayID)
            }
        } catch (e: Exception) {
            linkError = e.message
        }
        busy = null
    }

    fun hdmiLive() = viewModelScope.launch {
        // Failures are ignored.
        runCatching { recorder.hdmiLive() }
    }

    // ── MJPEG ──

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
}
