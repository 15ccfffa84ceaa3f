/*
 * Builds the settings screen as one LazyColumn: Recorder fields that write straight into
 * session.prefs, the language picker, the account panel, and, for admins only, stats, users and
 * issued codes with forget and revoke actions. Pref values are copied into local state once and
 * written back on every edit. Account and admin data are read from session on each recomposition.
 * The redeem and delete dialogs sit outside the list and are shown by boolean flags that the
 * account buttons set. GrantForm keeps its chosen role, name, note, last issued grant and error in
 * its own remembered state.
 */
package ai.vallera.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// AJUSTES. ──────────────────────────────────────────────────────────────────
// El Recorder (se usa al momento), el idioma, tu cuenta y, para la
// organización, las estadísticas, los usuarios y los códigos.
@Composable
fun SettingsScreen(session: Session) {
    // Forget, revoke and account deletion all launch here, so each is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val prefs = session.prefs
    // Each pref is read into remembered state only once, so the fields do not reflect prefs
    // changed elsewhere while this screen is shown.
    var url by remember { mutableStateOf(prefs.recorderURL) }
    var ssid by remember { mutableStateOf(prefs.ssid) }
    var password by remember { mutableStateOf(prefs.password) }
    var autoJoin by remember { mutableStateOf(prefs.autoJoin) }
    // redeeming and deleting only toggle the dialogs at the bottom. deleteError holds whatever the
    // last deleteAccount call returned.
    var redeeming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    // Keyed on isAdmin, so admin data loads when the screen first appears for an admin and again
    // whenever the flag turns true. Non-admins load nothing.
    LaunchedEffect(session.isAdmin) { if (session.isAdmin) loadSettingsData(session) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(tr("Ajustes"), color = CB.paper, fontSize = 30.sp, fontWeight = FontWeight.Black) }
        item {
            Panel {
                Kicker(tr("El Recorder"))
                // Each change is stored at once; the Recorder client is built from the prefs at each use.
                OutlinedTextField(url, { url = it; prefs.recorderURL = it.trim() }, Modifier.fillMaxWidth(),
                    label = { Text(tr("Dirección")) }, singleLine = true)
                // Unlike the address, the WiFi name and password are stored untrimmed, so leading
                // or trailing spaces are kept.
                OutlinedTextField(ssid, { ssid = it; prefs.ssid = it }, Modifier.fillMaxWidth(),
                    label = { Text(tr("WiFi")) }, singleLine = true)
                // PasswordVisualTransformation only masks the display; the unmasked text is what
                // goes to prefs.password.
                OutlinedTextField(password, { password = it; prefs.password = it }, Modifier.fillMaxWidth(),
                    label = { Text(tr("Contraseña")) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Unirse sola a su WiFi"), color = CB.paper, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // One callback updates both the local state and the pref, so the switch and
                    // the stored flag change together.
                    Switch(autoJoin, { autoJoin = it; prefs.autoJoin = it })
                }
            }
        }
        item { Panel { Kicker(tr("Idioma")); LanguagePicker() } }
        item {
            Panel {
                Kicker(tr("Tu cuenta"))
                Text(session.me.name, color = CB.paper, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The uppercased role label and the session's points fill tr's {0} and {1}
                // placeholders.
                Text(tr("{0} · {1} puntos", session.me.role.label.uppercase(), session.points), color = CB.accent, fontSize = 11.sp)
                AccentButton(tr("Canjear un código")) { redeeming = true }
                // This calls unhideAll at once, with no confirmation step.
                AccentButton(tr("Volver a mostrar los guerreros ocultos"), filled = false) { session.unhideAll() }
                // This only opens the confirmation; the deletion runs from that dialog's confirm
                // button.
                AccentButton(tr("Borrar mi cuenta"), filled = false) { deleting = true }
                deleteError?.let { Text(it, color = CB.accent, fontSize = 12.sp) }
            }
        }
        // The item is added only when cloudError is non-null. ErrorPanelContent returns an item
        // block, which is invoked with this item's scope.
        session.cloudError?.let { e -> item { ErrorPanelContent(e)(this) } }

        // — La organización ————————————————————————————————————————
        if (session.isAdmin) {
            // The stats panel is left out while session.stats is null.
            session.stats?.let { stats ->
                item {
                    Panel {
                        Kicker(tr("Estadísticas"))
                        // Each entry becomes one row: the key takes the remaining width and the
                        // value is set in mono on the right.
                        stats.forEach { (k, v) ->
                            Row {
                                Text(k, color = CB.mut, fontSize = 12.sp, modifier = Modifier.weight(1f))
                                Text(v.toString(), color = CB.paper, fontSize = 12.sp, fontFamily = mono)
                            }
                        }
                    }
                }
            }
            item { Kicker(tr("Usuarios · {0}", session.users.size)) }
            // Rows are keyed by identity, so each keeps its state when the list changes.
            // LazyColumn rejects duplicate keys, so identities must be unique.
            items(session.users, key = { it.identity }) { u ->
                Panel {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(u.name, color = CB.paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Empty parts are dropped before joining, and since is cut to its
                            // first 10 characters; a 16-character value keeps 10.
                            Text(listOf(u.role.label, u.robot, u.since.take(10)).filter { it.isNotEmpty() }.joinToString(" · "),
                                color = CB.dim, fontSize = 10.sp, fontFamily = mono)
                        }
                        // Forget runs straight away in the screen's scope, with no confirmation.
                        Text(tr("Olvidar"), color = CB.accent, fontSize = 12.sp,
                            modifier = Modifier.clickable { scope.launch { forgetUser(session, u) } })
                    }
                }
            }
            // Admins can pick any role, and the note starts empty.
            item { Panel { Kicker(tr("Emitir un código")); GrantForm(session, Role.entries, "") } }
            item { Kicker(tr("Códigos · {0}", session.grants.size)) }
            // Rows are keyed by the code string, so each code must appear only once in grants.
            items(session.grants, key = { it.code }) { g ->
                Panel {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(g.code, color = CB.paper, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
                            // Empty role, name or note parts are left out, so a grant with only a
                            // role shows just the role.
                            Text(listOf(g.role, g.name, g.note).filter { it.isNotEmpty() }.joinToString(" · "), color = CB.mut, fontSize = 11.sp)
                            // Shows how many uses were redeemed out of the total, the issuer, and
                            // the expiry cut to 10 characters.
                            Text(tr("{0} de {1} usos · de {2} · caduca {3}", g.redeemed, g.uses, g.issuerName, g.expires.take(10)),
                                color = CB.dim, fontSize = 10.sp)
                        }
                        // Revoke also runs straight away, with no confirmation.
                        Text(tr("Revocar"), color = CB.accent, fontSize = 12.sp,
                            modifier = Modifier.clickable { scope.launch { revokeGrant(session, g) } })
                    }
                }
            }
        }
    }

    // Opened from here, the redeem dialog starts with an empty code, so confirm stays disabled
    // until something is typed.
    if (redeeming) RedeemDialog(session, "") { redeeming = false }
    // Confirm waits for deleteAccount and stores its result in deleteError, where null clears an
    // earlier message. Only then does it close the dialog.
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        confirmButton = {
            TextButton({ scope.launch { deleteError = session.deleteAccount(); deleting = false } }) { Text(tr("Borrar"), color = CB.accent) }
        },
        dismissButton = { TextButton({ deleting = false }) { Text(tr("Cancelar"), color = CB.mut) } },
        title = { Text(tr("¿Borrar tu cuenta?"), color = CB.paper) },
        text = { Text(tr("Se borran tus datos en la nube y en este aparato; empiezas de cero con 1000 puntos."), color = CB.mut) },
        containerColor = CB.panel,
    )
}

/** Issues an upgrade code of one of [roles], for a name and with a note; shows its code and link. */
@Composable
internal fun GrantForm(session: Session, roles: List<Role>, note: String) {
    val scope = rememberCoroutineScope()
    // roles.first() throws on an empty list, so callers must pass at least one role. The first
    // role is the default only on first composition.
    val role = remember { mutableStateOf(roles.first()) }
    val name = remember { mutableStateOf("") }
    // The note argument only seeds the field; later changes to note are not picked up.
    val noteState = remember { mutableStateOf(note) }
    val issued = remember { mutableStateOf<Grant?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The role picker appears only when there are two or more roles; with one role, that role
        // is fixed.
        if (roles.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each role is shown as a Tag, highlighted when it is the chosen role; tapping one
            // makes it the chosen role.
            roles.forEach { r -> Box(Modifier.clickable { role.value = r }) { Tag(r.label, r == role.value) } }
        }
        LabeledField(tr("Para quién"), name)
        LabeledField(tr("Nota"), noteState)
        AccentButton(tr("Emitir un código de {0}", role.value.label)) {
            // err is cleared before each attempt. issueGrant receives the state holders, so it can
            // write issued and err directly.
            scope.launch { err.value = null; issueGrant(session, role, name, noteState, issued, err) }
        }
        // While issued is non-null, its code is shown large with its url beneath.
        issued.value?.let { g ->
            Text(g.code, color = CB.accent, fontSize = 22.sp, fontWeight = FontWeight.Black, fontFamily = mono)
            Text(g.url, color = CB.mut, fontSize = 11.sp)
        }
        err.value?.let { Text(it, color = CB.accent, fontSize = 12.sp) }
    }
}
