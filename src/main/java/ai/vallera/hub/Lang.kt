/*
 * Keeps the active UI language and translates Spanish phrases into English or Chinese from a
 * bundled JSON catalog. load must run first. It restores the saved or device language and fills
 * the lookup table. Until then, t returns keys unchanged. LanguagePicker changes the language
 * through set, and composables that translate re-read the state-backed code.
 */
package ai.vallera.hub

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// i18n. String‑catalog estilo: la clave es la frase en español y las traducciones cuelgan de ella (es no traduce).
// Soporta catálogos faltantes SIN crashear (cae a es). Uso: Lang.load(ctx); Lang.t("clave")
object Lang {
    val all: List<Pair<String,String>> = listOf("es" to "Espa\u00f1ol", "en" to "English", "zh" to "\u4e2d\u6587")
    /**
     * Compose state, so anything reading it through t recomposes after set; stays es until load
     * changes it.
     */
    var code by mutableStateOf("es"); private set
    /**
     * Maps each Spanish phrase to language code, then to its translation; it stays empty when the
     * asset is missing or unreadable.
     */
    private var table: Map<String, Map<String,String>> = emptyMap()
    /**
     * Null until load runs, so set before load changes the language without saving it.
     */
    private var prefs: SharedPreferences? = null

    /**
     * With code en, a key that is absent, or that has no en entry, comes back unchanged.
     */
    fun t(key:String): String { if (code == "es" || key.isEmpty()) return key; return table[key]?.get(code) ?: key }   // faltante→es (nunca roto)

    val locale: Locale get() = when (code) { "zh" -> Locale.SIMPLIFIED_CHINESE; "en" -> Locale.UK; else -> Locale("es","ES") }

    fun load(ctx: Context) {
        prefs = ctx.getSharedPreferences("vallera", Context.MODE_PRIVATE)
        // The saved choice wins; otherwise a device set to fr, for example, falls back to es.
        code = prefs?.getString("lang", null) ?: Locale.getDefault().language.let { if (it in listOf("es","en","zh")) it else "es" }
        // Any failure opening or parsing the asset yields an empty table instead of an exception.
        table = runCatching {
            json.parseToJsonElement(ctx.assets.open("seed/strings.json").bufferedReader().use { it.readText() }).jsonObject
                .filterKeys { !it.startsWith("_") }                                  // descarta claves internas (_...)
                .mapValues { (_, v) -> v.jsonObject.mapValues { it.value.jsonPrimitive.content } }
        }.getOrDefault(emptyMap())
    }

    /**
     * The state changes at once for the UI, while apply saves the choice in the background.
     */
    fun set(c: String) { code = c; prefs?.edit()?.putString("lang", c)?.apply() }
}

/** Look up [key] in the bundled translations.
 *  Substitutes `{0}`, `{1}`, … with [args]. */
fun tr(key: String, vararg args: Any?): String {
    // Placeholders are replaced in argument order, so with code es, tr("{0} de {1}", 2, 5) gives
    // "2 de 5"; a null argument is inserted as the text null.
    var out = Lang.t(key)
    args.forEachIndexed { i, a -> out = out.replace("{$i}", a.toString()) }
    return out
}

/** Reusable selector strip for the UI languages. The active one is filled;
 *  tapping another switches the language. */
@Composable
fun LanguagePicker(compact: Boolean = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
        verticalAlignment = Alignment.Top) {
        // In compact mode each chip shows the uppercased code, e.g. ZH, instead of the native
        // name.
        Lang.all.forEach { (code, label) ->
            val sel = Lang.code == code
            Text(
                if (compact) code.uppercase() else label,
                color = if (sel) CB.ink else CB.mut,
                fontSize = if (compact) 11.sp else 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(if (sel) CB.accent else CB.panel, RoundedCornerShape(50))
                    .border(0.75.dp, if (sel) CB.accent else CB.hair, RoundedCornerShape(50))
                    .clickable { Lang.set(code) }
                    .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = if (compact) 5.dp else 8.dp),
            )
        }
    }
}
