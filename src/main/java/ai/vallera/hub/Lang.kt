package ai.vallera.hub

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// i18n. String‑catalog estilo: la clave es la frase en español y las traducciones cuelgan de ella (es no traduce).
// Soporta catálogos faltantes SIN crashear (cae a es). Uso: Lang.load(ctx); Lang.t("clave")
object Lang {
    val all: List<Pair<String,String>> = listOf("es" to "Espa\u00f1ol", "en" to "English", "zh" to "\u4e2d\u6587")
    /**
     * Compose state, so screens reading code recompose when set changes it.
     */
    var code by mutableStateOf("es"); private set
    private var table: Map<String, Map<String,String>> = emptyMap()
    private var prefs: SharedPreferences? = null

    /**
     * Keys are the Spanish text, so es, or a key with no translation, returns the key itself.
     */
    fun t(key:String): String { if (code == "es" || key.isEmpty()) return key; return table[key]?.get(code) ?: key }   // faltante→es (nunca roto)

    val locale: Locale get() = when (code) { "zh" -> Locale.SIMPLIFIED_CHINESE; "en" -> Locale.UK; else -> Locale("es","ES") }

    fun load(ctx: Context) {
        prefs = ctx.getSharedPreferences("vallera", Context.MODE_PRIVATE)
        // A saved choice wins; otherwise the device language if supported, else es.
        code = prefs?.getString("lang", null) ?: Locale.getDefault().language.let { if (it in listOf("es","en","zh")) it else "es" }
        // A missing or malformed catalog leaves the table empty, so t falls back to the key.
        table = runCatching {
            json.parseToJsonElement(ctx.assets.open("seed/strings.json").bufferedReader().readText()).jsonObject
                .filterKeys { !it.startsWith("_") }                                  // descarta claves internas (_...)
                .mapValues { (_, v) -> v.jsonObject.mapValues { it.value.jsonPrimitive.content } }
        }.getOrDefault(emptyMap())
    }

    /**
     * Before load, prefs is null and the choice is not saved.
     */
    fun set(c: String) { code = c; prefs?.edit()?.putString("lang", c)?.apply() }
}
