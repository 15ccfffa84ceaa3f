package ai.vallera.hub

import androidx.compose.runtime.MutableState

/**
 * Canjea el código escrito. Cierra el diálogo si se canjeó; si no, deja el error.
 */
internal suspend fun redeemCode(
    session: Session,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    err: MutableState<String?>,
) {
    busy.value = true
    err.value = session.redeem(code.value)
    busy.value = false
    // Checked after busy is reset, so the label reverts before the dialog closes.
    if (err.value == null) onClose()
}
