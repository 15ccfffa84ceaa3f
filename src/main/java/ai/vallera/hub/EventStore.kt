package ai.vallera.hub

import android.content.Context
import kotlinx.serialization.json.JsonObject

/** Eventos del seed, sus participantes y las apuestas (puntos, cuotas y liquidación). */
class EventStore(ctx: Context, private val prefs: Prefs) {
    val events: List<Event> = try {
        // Any failure to read or parse the seed leaves no events, so upcoming and past are both
        // empty.
        json.decodeFromString(Seed.serializer(), ctx.assets.open("seed/events-seed.json").bufferedReader().use { it.readText() }).events
    } catch (_: Throwable) { emptyList() }

    val upcoming get() = events.filter { it.isUpcoming }
    val past get() = events.filter { !it.isUpcoming }
    fun event(slug: String) = events.firstOrNull { it.slug == slug }

    /**
     * Participantes del evento. Solo los eventos futuros se enriquecen: primero con el roster
     * (pilot, foto, details y comments) y luego con los inscritos en la app (role, foto, id,
     * details y comments), emparejados por la clave normalizada del robot; los datos del seed
     * quedan de respaldo. En eventos pasados se devuelve el seed tal cual. Los inscritos sin
     * fila en el seed se añaden como filas nuevas.
     */
    fun participants(e: Event, warriors: List<Warrior>, roster: Map<String, RosterEntry> = emptyMap()): List<Pilot> {
        if (!e.isUpcoming) return e.pilots
        // 1) datos del roster, emparejados por la clave normalizada del robot
        val base = e.pilots.map { p ->
            // El roster manda en pilot, foto, details y comments; el seed queda como respaldo.
            val entry = roster[robotKey(p.robot)]
                ?: roster.values.firstOrNull { robotKey(it.robot) == robotKey(p.robot) }
                ?: return@map p
            val pilotName = entry.pilot?.takeIf { it.isNotEmpty() } ?: p.pilot
            val details = entry.details?.takeIf { it.isNotEmpty() } ?: p.details
            val com = entry.comments?.takeIf { it.isNotEmpty() } ?: p.comments
            val photo = entry.photo?.let { "warrior:$it?${entry.updated ?: ""}" } ?: p.photo
            val photoFile = if (entry.photo != null) null else p.photoFile
            p.copy(pilot = pilotName, photo = photo, photoFile = photoFile, details = details, comments = com)
        }.toMutableList()
        // 2) inscritos en la app: actualizan su fila por robot; si no hay, se crea una nueva
        val seen = ArrayList<Pilot>()
        for (w in warriors) {
            val key = robotKey(w.robot)
            // A robot with an empty key never matches a row, so it always gets a new row. With
            // duplicate keys, only the first matching row is updated.
            val idx = if (key.isEmpty()) -1 else base.indexOfFirst { robotKey(it.robot) == key }
            if (idx >= 0) {
                val cur = base[idx]
                base[idx] = cur.copy(
                    warriorID = w.id,
                    photo = w.photo?.let { "warrior:$it?${w.updated}" } ?: cur.photo,
                    photoFile = if (w.photo != null) null else cur.photoFile,
                    role = cur.role?.takeIf { !it.lowercase().startsWith("sin") } ?: tr("Inscrito en la app"),
                    details = w.details.takeIf { it.isNotEmpty() } ?: cur.details,
                    comments = w.comments.takeIf { it.isNotEmpty() } ?: cur.comments,
                )
            } else {
                seen += Pilot(
                    robot = w.robot.takeIf { it.isNotEmpty() } ?: "—",
                    pilot = w.name,
                    role = tr("Inscrito en la app"),
                    photo = w.photo?.let { "warrior:$it?${w.updated}" },
                    warriorID = w.id,
                    details = w.details.takeIf { it.isNotEmpty() },
                    comments = w.comments.takeIf { it.isNotEmpty() },
                )
            }
        }
        return base + seen
    }

    /** Apuestas de la nube guardadas para el evento, si las hay. */
    fun cloud(slug: String) = prefs.cloudBets(slug)

    /** Mis apuestas: de la nube si hay datos, si no las locales. */
    fun bets(slug: String): List<Bet> {
        // Any stored cloud data replaces the local bets, even when its mine list is empty.
        cloud(slug)?.let { return it.mine.map { m -> Bet(slug, m.robot, m.points) } }
        return prefs.bets.filter { it.event == slug }
    }
    fun totals(slug: String): Map<String, Int> {
        val pairs: List<Pair<String, Int>> = cloud(slug)?.ranking?.map { it.robot to it.points }
            ?: prefs.bets.filter { it.event == slug }.map { it.robot to it.points }
        val t = mutableMapOf<String, Int>()
        for ((robot, points) in pairs) {
            val k = robotKey(robot)
            t[k] = (t[k] ?: 0) + points
        }
        return t
    }
    fun points(slug: String, robot: String) = totals(slug)[robotKey(robot)] ?: 0
    fun pool(slug: String) = cloud(slug)?.pool ?: prefs.bets.filter { it.event == slug }.sumOf { it.points }

    fun odds(slug: String, robot: String): Double {
        val pool = pool(slug); val on = points(slug, robot)
        return when {
            // The odds are the pool divided by the points on this robot, never below 1.0: a pool
            // of 300 with 100 on it gives 3.0.
            on > 0 -> maxOf(1.0, pool.toDouble() / on)
            // With a pool but nothing on this robot, the odds are priced as if 50 points were on
            // it: a pool of 150 gives (150 + 50) / 50 = 4.0.
            pool > 0 -> (pool + 50.0) / 50.0
            else -> 2.0
        }
    }

    fun favourite(slug: String): String? =
        cloud(slug)?.favourite
            ?: prefs.bets.filter { it.event == slug }.groupBy { it.robot }.maxByOrNull { (_, b) -> b.sumOf { it.points } }?.key

    fun mine(slug: String, robot: String) = bets(slug).filter { robotKey(it.robot) == robotKey(robot) }.sumOf { it.points }

    /** Guarda la apuesta en local. */
    fun placeBet(slug: String, robot: String, points: Int) {
        prefs.bets = prefs.bets + Bet(slug, robot, points)
    }

    /** Guarda las apuestas de la nube y devuelve la diferencia entre el pago y lo ya
     *  acreditado en este dispositivo. */
    fun applyCloud(slug: String, o: JsonObject): Int {
        val previous = cloud(slug)
        var cb = CloudBets.from(slug, o, previous)
        // A null payout counts as 0. If the payout is 120 and 80 was already credited, this
        // returns 40. A lower payout gives a negative value.
        val delta = (cb.payout ?: 0) - cb.creditedPayout
        // Once creditedPayout matches the payout, a later call with the same data returns 0.
        if (delta != 0) cb = cb.copy(creditedPayout = cb.payout ?: 0)
        prefs.cloudBets(slug, cb)
        return delta
    }

    /** Liquida el evento una sola vez en local y devuelve el pago calculado (entero truncado);
     *  null si ya estaba liquidado. */
    fun settle(slug: String, winner: String): Int? {
        if (slug in prefs.settled) return null
        val pool = pool(slug)
        val onWinner = totals(slug)[robotKey(winner)] ?: 0
        // The slug is recorded as settled before the zero return, so an event with nothing on the
        // winner is still settled only once.
        prefs.settled = prefs.settled + slug
        if (onWinner <= 0) return 0
        return (pool.toDouble() * mine(slug, winner) / onWinner).toInt()
    }
}
