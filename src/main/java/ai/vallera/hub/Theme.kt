/*
 * Supplies a dark Material 3 color scheme and a few composable building blocks (labels, panels,
 * stat readouts, badges, buttons, text fields) that take their colors directly from CB fields.
 * ValleraTheme installs the scheme, which maps Material color roles onto those same CB colors, so
 * stock Material components inside it match the hand-colored helpers. Every helper is stateless
 * except LabeledField, which reads and writes a MutableState that the caller owns. Panel and
 * AccentButton add fillMaxWidth after the caller's modifier.
 */
package ai.vallera.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Several roles share one color: error uses the same accent as primary, and the three
 * surfaceContainer tiers collapse onto panel or ink, so Material components cannot tell these
 * states or levels apart by color.
 */
private val scheme = darkColorScheme(
    primary = CB.accent,
    onPrimary = CB.ink,
    secondary = CB.mut,
    background = CB.ink,
    onBackground = CB.paper,
    surface = CB.ink,
    onSurface = CB.paper,
    surfaceVariant = CB.panel,
    onSurfaceVariant = CB.mut,
    error = CB.accent,
    outline = CB.hair,
    surfaceContainer = CB.panel,
    surfaceContainerHigh = CB.panel,
    surfaceContainerLow = CB.ink,
)

val mono = FontFamily.Monospace

/**
 * Descendants that read MaterialTheme.colorScheme get the scheme above only when they sit inside
 * this wrapper.
 */
@Composable
fun ValleraTheme(content: @Composable () -> Unit) {
    // Only the color scheme is replaced, so typography and shapes stay at Material defaults and
    // mono is not applied by this wrapper.
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Small uppercase kicker label (accent). */
@Composable
fun Kicker(text: String, modifier: Modifier = Modifier) = Text(
    text.uppercase(), modifier = modifier,
    color = CB.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    letterSpacing = 2.sp
)

/** Rounded panel with a hairline border; hot uses the hot panel background. */
@Composable
fun Panel(hot: Boolean = false, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The background and the 0.75.dp border use the same 12.dp corner shape, and padding comes
    // last in the chain, so the content sits 14.dp inside the border.
    Column(
        modifier.fillMaxWidth()
            .background(if (hot) CB.panelHot else CB.panel, RoundedCornerShape(12.dp))
            .border(0.75.dp, CB.hair, RoundedCornerShape(12.dp))
            .padding(14.dp),
        content = content
    )
}

/** Big stat readout: accent value over a small muted label. */
@Composable
fun Stat(value: String, label: String, modifier: Modifier = Modifier) = Column(modifier) {
    // The Column has no spacing, so the 24.sp value sits directly on top of the 11.sp label.
    Text(value, color = CB.accent, fontSize = 24.sp, fontWeight = FontWeight.Black)
    Text(label, color = CB.mut, fontSize = 11.sp)
}

/** Small uppercase badge. active = filled accent. */
@Composable
fun Tag(text: String, active: Boolean = false) = Box(
    Modifier.background(if (active) CB.accent else CB.panelHot, RoundedCornerShape(50))
        .padding(horizontal = 7.dp, vertical = 3.dp)
) { Text(text.uppercase(), color = if (active) CB.ink else CB.mut,
    fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp) }

/** Accent primary call-to-action (filled) or outline variant. */
@Composable
fun AccentButton(text: String, modifier: Modifier = Modifier, filled: Boolean = true,
                 enabled: Boolean = true, onClick: () -> Unit) {
    // filled picks a Button with an accent container and ink text, and the outline variant is
    // picked otherwise; both variants share the same 10.dp shape and full width.
    if (filled) {
        // When enabled is false, the container becomes CB.hair, the text becomes CB.dim, and
        // onClick is not called.
        Button(onClick, modifier.fillMaxWidth(), enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = CB.accent, contentColor = CB.ink,
                disabledContainerColor = CB.hair, disabledContentColor = CB.dim)
        ) { Text(text, fontWeight = FontWeight.SemiBold) }
    } else {
        // Only the content colors are overridden here, so the container and border come from
        // Material defaults under the active theme.
        OutlinedButton(onClick, modifier.fillMaxWidth(), enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = CB.accent,
                disabledContentColor = CB.dim)
        ) { Text(text, fontWeight = FontWeight.SemiBold) }
    }
}

/** One-line text field bound to [state], labelled. */
@Composable
fun LabeledField(label: String, state: MutableState<String>, modifier: Modifier = Modifier) =
    OutlinedTextField(state.value, { state.value = it }, modifier, label = { Text(label) }, singleLine = true)
