/*
 * Stores user, recorder-connection and betting state in one private SharedPreferences file. Each
 * property reads its key with a default on every get and writes with apply() on every set, so
 * nothing is cached in memory. Lists, maps and per-slug caches are saved as JSON strings through
 * kotlinx serialization. When stored JSON can't be decoded, the value falls back to empty or null
 * instead of throwing.
 */
package ai.vallera.hub

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("vallera", Context.MODE_PRIVATE)

    // user
    var points: Int get() = p.getInt("points", 1000); set(v) = p.edit().putInt("points", v).apply()
    /**
     * An absent or null value reads as an empty string.
     */
    var name: String get() = p.getString("name", "") ?: ""; set(v) = p.edit().putString("name", v).apply()
    /**
     * Falls back to "user" when no role has been stored.
     */
    var role: String get() = p.getString("role", "user") ?: "user"; set(v) = p.edit().putString("role", v).apply()

    // recorder connection
    var recorderURL: String get() = p.getString("recorderURL", "http://10.42.0.1:8080") ?: ""
        set(v) = p.edit().putString("recorderURL", v).apply()
    var ssid: String get() = p.getString("ssid", "VALLERA") ?: ""; set(v) = p.edit().putString("ssid", v).apply()
    var password: String get() = p.getString("password", "WIFI_PASSWORD_PLACEHOLDER") ?: ""
        set(v) = p.edit().putString("password", v).apply()
    /**
     * Defaults to true, so a fresh install joins automatically.
     */
    var autoJoin: Boolean get() = p.getBoolean("autoJoin", true); set(v) = p.edit().putBoolean("autoJoin", v).apply()

    /**
     * Any decode failure, such as corrupt JSON or a changed Bet shape, reads as an empty list, and
     * the next set overwrites the bad value.
     */
    var bets: List<Bet>
        get() = runCatching { json.decodeFromString(ListSerializer(Bet.serializer()), p.getString("bets", "[]") ?: "[]") }.getOrDefault(emptyList())
        set(v) = p.edit().putString("bets", json.encodeToString(ListSerializer(Bet.serializer()), v)).apply()
    /** Bet ids already settled locally. */
    var settled: Set<String>
        get() = p.getStringSet("settled", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("settled", v).apply()
    /** Bet ids hidden locally. */
    var hidden: Set<String>
        get() = p.getStringSet("hidden", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("hidden", v).apply()
    /** Whether the profile has local changes not yet synced. */
    var profileDirty: Boolean
        get() = p.getBoolean("profileDirty", false)
        set(v) = p.edit().putBoolean("profileDirty", v).apply()

    /** Cached cloud bets per event slug; null if absent or unreadable. */
    fun cloudBets(slug: String): CloudBets? =
        p.getString("cloud.$slug", null)?.let { runCatching { json.decodeFromString(CloudBets.serializer(), it) }.getOrNull() }
    /**
     * Writes under the same "cloud.<slug>" key the reader uses, so each slug has one entry and a
     * new write replaces it.
     */
    fun cloudBets(slug: String, v: CloudBets) = p.edit()
        .putString("cloud.$slug", json.encodeToString(CloudBets.serializer(), v)).apply()

    /** Cached event roster per slug; empty if absent or unreadable. */
    fun roster(slug: String): Map<String, RosterEntry> =
        p.getString("roster.$slug", null)?.let {
            // A missing key and a parse failure both end in null, and the elvis below turns either
            // into an empty map.
            runCatching { json.decodeFromString(MapSerializer(String.serializer(), RosterEntry.serializer()), it) }
                .getOrNull()
        } ?: emptyMap()
    fun roster(slug: String, v: Map<String, RosterEntry>) = p.edit()
        .putString("roster.$slug", json.encodeToString(MapSerializer(String.serializer(), RosterEntry.serializer()), v)).apply()

    /**
     * Removes every key, including all cloud and roster caches, so getters return their defaults
     * afterward, for example 1000 points.
     */
    fun clear() { p.edit().clear().apply() }
}
