package ai.vallera.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Etiqueta del botón de canjear: cambia a "Canjeando…" mientras canjea el código. */
@Composable
internal fun RowScope.RedeemButtonLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here makes the label recompose whenever redeemCode toggles busy.
    val label = if (busy.value) tr("Canjeando\u2026") else tr("Canjear")
    Text(label, color = CB.accent)
}
