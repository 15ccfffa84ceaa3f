/*
 * Keeps the chosen tab index in saveable state and switches the Scaffold body on it; the bottom
 * NavigationBar writes that index. An incoming upgrade code is copied into local redeem state,
 * which shows RedeemDialog until it closes. A non-null session.payout shows a dialog whose buttons
 * set it back to null. Every ON_START after the first calls session.resume.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch

/**
 * The app's shell: the four tabs, the redeem dialog of a `vallera://upgrade/CODE` link and the
 * notice of a payout.
 */
@Composable
fun Root(session: Session, pendingCode: String?, onCodeConsumed: () -> Unit) {
    // Index 0 is Inicio, 1 is Eventos, 2 is Arena, and 3 or more is Ajustes, matching the order of
    // tabs below. rememberSaveable keeps the index across configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The code of an upgrade link opens the redeem dialog once; the link is then used up.
    var redeem by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on pendingCode, so it reruns only when the code changes. onCodeConsumed
    // runs right after the copy; if pendingCode then turns null, the rerun does nothing and redeem
    // keeps the copied code.
    LaunchedEffect(pendingCode) {
        if (pendingCode != null) { redeem = pendingCode; onCodeConsumed() }
    }
    // Back in the foreground, warriors, rosters and bets are loaded again; the first start is refresh's.
    var started by remember { mutableStateOf(false) }
    // started uses plain remember, not saveable. After a configuration change it is false again,
    // so the first ON_START after that skips resume too.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { if (started) session.resume() else started = true }

    // The position of each pair is the tab value used by the when below, so reordering this list
    // changes which screen each button opens.
    val tabs = listOf(
        tr("Inicio") to Icons.Default.Home, tr("Eventos") to Icons.Default.DateRange,
        tr("Arena") to Icons.Default.PlayArrow, tr("Ajustes") to Icons.Default.Settings,
    )
    Scaffold(
        containerColor = CB.ink,
        bottomBar = {
            NavigationBar(containerColor = CB.panel) {
                // Each pair is destructured into label and icon. The icon has a null content
                // description and the label text sits beside it.
                tabs.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == i, onClick = { tab = i },
                        icon = { Icon(icon, null) }, label = { Text(label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = CB.ink, selectedTextColor = CB.accent, indicatorColor = CB.accent,
                            unselectedIconColor = CB.mut, unselectedTextColor = CB.mut,
                        ),
                    )
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Any index outside 0 to 2 falls through to SettingsScreen.
            when (tab) {
                // HomeScreen's trailing lambda switches to the Eventos tab.
                0 -> HomeScreen(session) { tab = 1 }
                1 -> EventsScreen(session)
                // The Arena tab shows ArenaScreen only when session.mode is ARENA; every other
                // mode gets CalibrationScreen.
                2 -> if (session.mode == Session.Mode.ARENA) ArenaScreen(session) else CalibrationScreen(session)
                else -> SettingsScreen(session)
            }
        }
    }

    // Drawn after the Scaffold so it floats above it. Closing sets redeem to null, which drops the
    // dialog from composition.
    redeem?.let { RedeemDialog(session, it) { redeem = null } }
    // A payout is shown once, then cleared.
    session.payout?.let { (winner, points) ->
        AlertDialog(
            onDismissRequest = { session.payout = null },
            confirmButton = { TextButton({ session.payout = null }) { Text(tr("Cerrar")) } },
            title = { Text(tr("¡Acertaste!"), color = CB.paper) },
            text = { Text(tr("Ganó {0}: sumas {1} puntos.", winner.uppercase(), points), color = CB.paper) },
            containerColor = CB.panel,
        )
    }
}

/** Redeems an upgrade code, typed or brought by a link; closes once it is redeemed. */
@Composable
internal fun RedeemDialog(session: Session, initial: String, onClose: () -> Unit) {
    // This scope is tied to the dialog's composition, so a redeem still running is cancelled if
    // the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Without a key, initial is read only on first composition; a later initial passed to the same
    // dialog instance is ignored.
    val code = remember { mutableStateOf(initial) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // Confirm is disabled while busy or while the code is blank, so a code of only spaces cannot
    // be sent. redeemCode is given the state holders themselves, not their current values.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                { scope.launch { redeemCode(session, onClose, busy, code, err) } },
                enabled = !busy.value && code.value.isNotBlank(),
            ) { RedeemButtonLabel(busy) }
        },
        dismissButton = { TextButton(onClose) { Text(tr("Cancelar"), color = CB.mut) } },
        title = { Text(tr("Canjear un código"), color = CB.paper) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The field edits code directly, so each keystroke re-runs the enabled check on
                // the confirm button.
                LabeledField(tr("Código"), code)
                // The error line appears only while err is non-null.
                err.value?.let { Text(it, color = CB.accent, fontSize = 12.sp) }
            }
        },
        containerColor = CB.panel,
    )
}
