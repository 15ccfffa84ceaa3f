package ai.vallera.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Look up [key] in the bundled translations.
 *  Substitutes `{0}`, `{1}`, … with [args]. */
fun tr(key: String, vararg args: Any?): String {
    var out = Lang.t(key)
    // Placeholders are replaced in argument order, so an argument whose text contains a later
    // marker such as "{1}" gets that marker replaced too. A null argument is inserted as "null".
    // Markers with no matching argument stay as written. For example, "{0} of {1}" with (2, 5)
    // gives "2 of 5".
    args.forEachIndexed { i, a -> out = out.replace("{$i}", a.toString()) }
    return out
}

/** Reusable selector strip for the UI languages. The active one is filled;
 *  tapping another switches the language. */
@Composable
fun LanguagePicker(compact: Boolean = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
        verticalAlignment = Alignment.Top) {
        // Each entry is a code and label pair. The compact strip shows the uppercased code instead
        // of the label.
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
