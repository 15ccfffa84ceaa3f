/*
 * Builds the Arena tab in Compose, where the user can drive the Recorder, manage recordings on its
 * disk and on this device, and play uploaded captures. ArenaScreen picks a layout from the screen
 * width and owns the selection and playback state. ArenaList and its cards only report taps back
 * through callbacks. Everything they show is read from Session on each recomposition, and every
 * action is a Session call. Menus and dialogs stay open only while a local nullable or boolean
 * state is set, and each action clears that state itself.
 */
package ai.vallera.hub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import kotlinx.coroutines.launch

// ARENA · CONTROL. ──────────────────────────────────────────────────────────
// Todo desde aquí: conectar el Recorder, grabar, ver y bajar al móvil lo que
// hay en el Recorder, y reproducir los combates subidos a S3.
// Apaisado: la lista a la izquierda y el combate elegido a la derecha. En
// retrato, la lista ocupa toda la pantalla y el combate se abre en el
// reproductor. El detalle toma el combate vivo de la lista, así que nunca
// muestra uno ya borrado.
@Composable
fun ArenaScreen(session: Session) {
    // The 700 dp width threshold picks the layout. At 800 dp the list and a detail pane sit side
    // by side. At 600 dp only the list is shown, and tapping a bout plays it at once.
    val wide = LocalConfiguration.current.screenWidthDp >= 700
    var selected by remember { mutableStateOf<Bout?>(null) }
    // Any non-null value opens the local video dialog on top of either layout. Both layouts write
    // it: portrait from a tap in the list, wide from the detail pane's play action.
    var playing by remember { mutableStateOf<Bout?>(null) }
    // This is kept apart from `playing` because cloud captures carry their own video reference
    // rather than a local file.
    var selectedCloud by remember { mutableStateOf<CloudCapture?>(null) }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Al abrir Arena: si estamos desconectados, unirse al AP y conectar
        // (si los ajustes lo tienen activado), y refrescar la lista.
        // Only IDLE triggers the automatic connect. A FAILED, SEARCHING or JOINING link is left as
        // it is, so a failed attempt is not retried just by reopening the screen.
        if (session.link == Session.Link.IDLE && session.prefs.autoJoin) session.connect()
        session.loadCaptures()
    }

    if (wide) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // The list is fixed at 400 dp wide and the detail pane takes the rest of the row.
            // Tapping a bout only selects it here, unlike the portrait call below.
            ArenaList(session, Modifier.width(400.dp).fillMaxHeight(), { selected = it }, { selectedCloud = it })
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // El detalle muestra la versión viva del combate (replayID/uploaded), no
                // la foto que se guardó al pulsar.
                val current = selected?.let { cur -> session.bouts.firstOrNull { it.id == cur.id } }
                // This is null both when nothing is selected and when the selected bout no longer
                // appears in session.bouts, so a deleted bout falls back to the placeholder.
                if (current == null) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                           horizontalAlignment = Alignment.CenterHorizontally) {
                        AssetImage("brand/logo.png", Modifier.size(110.dp), ContentScale.Fit)
                        Text(tr("Elige un combate para verlo aquí."), color = CB.dim)
                    }
                } else {
                    // Play captures the live copy. onClose clears the selection, which BoutDetail
                    // calls after deleting the bout.
                    BoutDetail(session, current, onPlay = { playing = current }, onClose = { selected = null })
                }
            }
        }
    } else {
        // En retrato: la lista a pantalla completa y el reproductor modal encima.
        ArenaList(session, Modifier.fillMaxSize(), { playing = it }, { selectedCloud = it })
    }

    // The local file is turned into a URI string because VideoDialog takes the same string type as
    // the cloud branch. Dismissing the dialog clears the state, and that closes it.
    playing?.let { b ->
        // file:// URI directa del vídeo local.
        val uri = session.captures.videoFile(b).toURI().toString()
        VideoDialog(uri, b.title) { playing = null }
    }
    // The capture's own video value is passed straight through and no local file is involved.
    selectedCloud?.let { c ->
        VideoDialog(c.video, c.displayTitle) { selectedCloud = null }
    }
}

/**
 * Lays out the sections in a fixed order: mode picker, Recorder card, Recorder disk contents when
 * connected, link error, cloud captures for admins with cloud, then local bouts. The record dialog
 * and two long-press menus are driven by local state and sit outside the LazyColumn.
 */
@Composable
private fun ArenaList(session: Session, modifier: Modifier, onBoutSelected: (Bout) -> Unit, onCloudSelected: (CloudCapture) -> Unit) {
    val scope = rememberCoroutineScope()
    var showRecord by remember { mutableStateOf(false) }
    var menuBout by remember { mutableStateOf<Bout?>(null) }
    val menuRemoteState = remember { mutableStateOf<Capture?>(null) }
    var menuRemote by menuRemoteState

    LazyColumn(
        modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ModePicker(session, Session.Mode.ARENA)
        }

        // — El Recorder y su SSD ———————————————————————————————————
        item { RecorderCard(session) { showRecord = true } }

        // The Recorder's disk listing and free space appear only while connected. If no status has
        // arrived yet, free space shows as fmtBytes(0).
        if (session.link == Session.Link.CONNECTED) {
            item {
                Text(
                    tr("EN EL RECORDER · {0} LIBRES", fmtBytes(session.status?.freeBytes ?: 0)),
                    color = CB.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp, modifier = Modifier.padding(top = 4.dp)
                )
            }
            // The empty-disk hint replaces the list rather than sitting next to it.
            if (session.remote.isEmpty()) {
                item {
                    Text(tr("El SSD del Orin está vacío. Grabá un combate con el botón de arriba."), color = CB.dim)
                }
            }
            // Keying by id keeps rows stable when the remote list refreshes; the "rec-" prefix keeps
            // them apart from the same captures once downloaded. A tap opens the menu for the capture.
            val remote = session.remote
            items(remote.size, key = { "rec-${remote[it].id}" }) { ArenaListItemCapture(remote, session, menuRemoteState)(this, it) }
        }
        // This is shown whatever the link state is, so an error from a failed connect stays
        // visible under the Recorder card.
        session.linkError?.let { err ->
            item { Text(err, color = CB.accent, fontSize = 12.sp) }
        }
        // While a bout is being sent to the Recorder.
        session.busy?.let { msg -> item { Text(msg, color = CB.mut, fontSize = 12.sp) } }

        // — Combates subidos a S3 (sólo con nube y para administradores) ——————
        if (session.hasCloud && session.isAdmin) {
            item { CloudSectionHeader(session, scope)(this) }
            // Placing this after the header means a failed cloud listing is reported where the
            // cloud rows would appear.
            session.capturesError?.let { err ->
                item { Text(err, color = CB.accent, fontSize = 12.sp) }
            }
            if (session.cloudCaptures.isEmpty()) {
                item { Text(tr("Aún no hay combates subidos. Súbelos con el botón de cada combate (vuelan a Singapur)."), color = CB.dim) }
            }
            // LazyColumn needs every key in the list to be unique. The "s3-" prefix keeps cloud
            // keys apart from the unprefixed ids used in the other sections.
            val cloud = session.cloudCaptures
            items(cloud.size, key = { "s3-${cloud[it].id}" }) { ArenaListCloudItem(cloud, session, onCloudSelected)(this, it) }
        }

        // — Los combates que hay en este Android ———————————————————
        item { BoutsHeader(session).invoke(this) }
        // The usage hint appears only when there is at least one bout. An empty list shows just
        // the empty message.
        if (session.bouts.isEmpty()) {
            item { Text(tr("Sin combates todavía."), color = CB.dim) }
        } else {
            item {
                Text(
                    tr("Toca un combate 🎥 para verlo · mantén pulsado para subir, enviar o borrar."),
                    color = CB.dim, fontSize = 10.sp,
                    modifier = Modifier.padding(bottom = 2.dp)
                )
            }
        }
        // Shows the last entry of session.bouts first. A tap goes to the screen's callback, and a
        // long press opens the local bout menu below.
        items(session.bouts.reversed(), key = { it.id }) { bout ->
            BoutRow(session, bout, { onBoutSelected(bout) }, { menuBout = bout })
        }
    }

    if (showRecord) RecordDialog(session) { showRecord = false }

    // Each action starts its Session call and closes the menu right away, without waiting for the
    // download or delete to finish.
    menuRemote?.let { cap ->
        AlertDialog(
            onDismissRequest = { menuRemote = null },
            confirmButton = { TextButton({ menuRemote = null }) { Text(tr("Cerrar")) } },
            title = { Text(cap.title, color = CB.paper) },
            text = {
                Column {
                    Text(
                        tr("Descargar a este Android"),
                        color = CB.accent,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { session.download(cap); menuRemote = null }
                            .padding(vertical = 10.dp)
                    )
                    Text(
                        tr("Borrar del Recorder"),
                        color = CB.paper,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { session.deleteRemote(cap); menuRemote = null }
                            .padding(vertical = 10.dp)
                    )
                }
            },
            containerColor = CB.panel,
        )
    }

    // The options depend on the bout's state. Upload is hidden while an upload is running or once
    // it is uploaded. Both Recorder actions need a live link. With a replayID already set, only
    // the play action remains, still sent with true. For example, a connected bout with no
    // replayID and no upload shows all four options.
    menuBout?.let { b ->
        AlertDialog(
            onDismissRequest = { menuBout = null },
            confirmButton = { TextButton({ menuBout = null }) { Text(tr("Cerrar")) } },
            title = { Text(b.title, color = CB.paper) },
            text = {
                Column {
                    // Subir sólo si no está subido ni subiéndose.
                    if (b.uploaded == null && session.uploading[b.id] == null) {
                        Text(
                            tr("Subir a S3 · Singapur"), color = CB.accent,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { session.upload(b); menuBout = null }
                                .padding(vertical = 10.dp)
                        )
                    }
                    if (session.link == Session.Link.CONNECTED) {
                        if (b.replayID == null) {
                            Text(
                                tr("Enviar al Recorder"), color = CB.paper,
                                modifier = Modifier.fillMaxWidth()
                                    .clickable { session.sendToRecorder(b, false); menuBout = null }
                                    .padding(vertical = 10.dp)
                            )
                        }
                        Text(
                            if (b.replayID == null) tr("Enviar y reproducir en la pantalla HDMI") else tr("Reproducir en la pantalla HDMI"),
                            color = CB.paper,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { session.sendToRecorder(b, true); menuBout = null }
                                .padding(vertical = 10.dp)
                        )
                    }
                    Text(
                        tr("Borrar de este Android"), color = CB.accent,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { session.deleteBout(b); menuBout = null }
                            .padding(vertical = 10.dp)
                    )
                }
            },
            containerColor = CB.panel,
        )
    }
}

/**
 * Shows a status dot, a label for the current link state and, when connected with a status, the
 * camera and hotspot details plus the record or stop button. Otherwise it shows a join hint and a
 * connect button.
 */
@Composable
internal fun RecorderCard(session: Session, onRecord: () -> Unit) {
    val scope = rememberCoroutineScope()
    val st = session.status
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Canvas(Modifier.size(8.dp)) {
                // The dot is coloured only for CONNECTED. Every other state uses the dim colour.
                drawCircle(if (session.link == Session.Link.CONNECTED) Color(0xFF3DDC84) else CB.dim)
            }
            Text(
                when (session.link) {
                    Session.Link.CONNECTED -> tr("Recorder {0}", st?.name ?: "")
                    Session.Link.JOINING -> tr("Uniendo este Android a la WiFi «{0}»…", session.prefs.ssid)
                    Session.Link.SEARCHING -> tr("Buscando el Recorder…")
                    Session.Link.FAILED, Session.Link.IDLE -> tr("Recorder sin conectar")
                },
                color = CB.paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            if (session.link == Session.Link.CONNECTED) {
                Text("desconectar", color = CB.mut, fontSize = 11.sp,
                    modifier = Modifier.clickable { session.disconnect() })
            }
        }

        // Both checks are needed. While connected but before any status has arrived, the card
        // shows the join hint and connect button instead.
        if (st != null && session.link == Session.Link.CONNECTED) {
            Text(
                tr("{0} · {1} · {2} · {3} fps", st.cameraModel, st.usb, st.profile, "%.1f".format(st.fps)),
                color = CB.mut, fontSize = 10.sp, fontFamily = mono, modifier = Modifier.padding(top = 6.dp)
            )
            Text(
                tr("hotspot {0} · {1} · HDMI {2} · {3} libres", st.ssid.ifEmpty { session.prefs.ssid },
                   st.ip.ifEmpty { "10.42.0.1" }, if (st.hdmi) tr("sí") else tr("no"), fmtBytes(st.freeBytes)),
                color = CB.mut, fontSize = 10.sp, fontFamily = mono
            )
            st.cameraError?.let { Text(it, color = CB.accent, fontSize = 11.sp) }
            Spacer(Modifier.height(10.dp))
            // A non-null recording means a recording is in progress. Its title and elapsed seconds
            // are read by key, and the button switches to stop.
            val rec = st.recording
            if (rec != null) {
                Text(
                    tr("● GRABANDO · {0} · {1}", rec.str("title"), fmtSeconds(rec.num("seconds"))),
                    color = CB.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                // stopRecording is launched in the card's coroutine scope, so the click handler
                // returns at once.
                AccentButton(tr("Parar la grabación")) { scope.launch { session.stopRecording() } }
            } else {
                // Recording cannot start while the camera is reported disconnected. The note below
                // explains why the button is disabled.
                AccentButton(tr("Grabar un combate"), enabled = st.cameraConnected, onClick = onRecord)
            }
            if (!st.cameraConnected) {
                Text(tr("La cámara no está conectada al Recorder."), color = CB.mut, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 6.dp))
            }
        } else {
            // The extra sentence appears only when automatic joining is off in settings, because
            // then the user must join the network by hand.
            Text(
                tr("Únete a la WiFi «{0}» del Recorder y conecta.", session.prefs.ssid) +
                    if (!session.prefs.autoJoin) tr(" La app no se une sola (Ajustes).") else "",
                color = CB.mut, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp)
            )
            // JOINING and SEARCHING both count as in progress, and the button is disabled to
            // prevent a second connect while one is running.
            val connecting = session.link == Session.Link.JOINING || session.link == Session.Link.SEARCHING
            AccentButton(if (connecting) tr("Conectando…") else tr("Conectar con el Recorder"), enabled = !connecting) { session.connect() }
        }
    }
}

@Composable
private fun RecordDialog(session: Session, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    // The event is prefilled with the name of the first upcoming event, or left empty when there
    // is none.
    val eventState = remember { mutableStateOf(session.events.upcoming.firstOrNull()?.name ?: "") }
    var event by eventState
    val aState = remember { mutableStateOf("") }
    var a by aState
    val bState = remember { mutableStateOf("") }
    var b by bState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // The previous error is cleared before each attempt, so a stale message
                        // does not stay up over a retry.
                        err = null
                        // Every field is trimmed before it is sent. A title of only spaces
                        // never gets this far, because the button is disabled for blank
                        // titles. The dialog closes only when startRecording returns no message;
                        // otherwise it stays open and shows it.
                        startRecordingFromDialog(session, onClose, titleState, eventState, aState, bState, errState)
                    }
                },
                enabled = title.isNotBlank()
            ) { Text(tr("Grabar")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Cancelar")) } },
        title = { Text(tr("Grabar un combate"), color = CB.paper) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(title, { title = it }, label = { Text(tr("Título (obligatorio)")) }, singleLine = true)
                OutlinedTextField(event, { event = it }, label = { Text(tr("Evento")) }, singleLine = true)
                OutlinedTextField(a, { a = it }, label = { Text(tr("Robot A")) }, singleLine = true)
                OutlinedTextField(b, { b = it }, label = { Text(tr("Robot B")) }, singleLine = true)
                err?.let { Text(it, color = CB.accent, fontSize = 12.sp) }
            }
        },
        containerColor = CB.panel,
    )
}

// Un combate de este Android: miniatura sacada del propio vídeo, duración,
// robots, fecha, peso y estado de subida.
@Composable
internal fun BoutRow(session: Session, bout: Bout, onClick: () -> Unit, onLongClick: () -> Unit) {
    // This is an upload fraction, or null when no upload is running. For example, 0.427 becomes 42
    // % because toInt truncates.
    val up = session.uploading[bout.id]
    Panel(modifier = Modifier.androidxCombinedClickable(onClick, onLongClick)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(104.dp, 60.dp).clip(RoundedCornerShape(8.dp))) {
                val mp4 = session.captures.videoFile(bout)
                val ctx = LocalContext.current
                // Adding the video frame decoder lets Coil render a frame from the MP4 file as the
                // row's thumbnail.
                val loader = ImageLoader.Builder(ctx)
                    .components { add(VideoFrameDecoder.Factory()) }.build()
                AsyncImage(
                    model = mp4, imageLoader = loader,
                    contentDescription = null, modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // The duration is drawn over the bottom-right corner of the thumbnail.
                Text(fmtSeconds(bout.durationSeconds), color = CB.paper, fontSize = 10.sp,
                    fontFamily = mono, modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(bout.title, color = CB.paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // When both robot names hold the "—" placeholder, the bout's origin is shown in
                // their place.
                Text(
                    if (bout.robotA == "—" && bout.robotB == "—") bout.origin else "${bout.robotA} · ${bout.robotB}",
                    color = CB.mut, fontSize = 11.sp, maxLines = 1
                )
                // Upload progress takes precedence over the S3 state, which takes precedence over
                // the local-only label. The date's "T" separator is shown as a space.
                Text(
                    bout.date.take(16).replace("T", " ") + " · " + fmtBytes(bout.sizeBytes) + " · " +
                        (if (up != null) tr("subiendo {0} %", (up * 100).toInt())
                        else if (bout.uploaded != null) tr("en S3") else tr("sólo local")),
                    color = CB.dim, fontSize = 10.sp, fontFamily = mono
                )
            }
            // The play icon has no content description and carries no action of its own, since the
            // whole row handles the tap.
            Icon(Icons.Default.PlayArrow, null, tint = CB.accent)
        }
    }
}

// Un combate con todos sus datos: el vídeo en grande, la ficha y la acción
// principal.
@Composable
private fun BoutDetail(session: Session, bout: Bout, onPlay: () -> Unit, onClose: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // — Cabecera ——————————————————————————
        Text(bout.title, color = CB.paper, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // — El vídeo, en grande ————————
        Box(Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onPlay)) {
            val mp4 = session.captures.videoFile(bout)
            val ctx = LocalContext.current
            val loader = ImageLoader.Builder(ctx)
                .components { add(VideoFrameDecoder.Factory()) }.build()
            AsyncImage(
                model = mp4, imageLoader = loader,
                contentDescription = null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            Text("▶", color = CB.paper, fontSize = 40.sp, modifier = Modifier.align(Alignment.Center))
        }
        Text(tr("Cámara RGB del RealSense · H.264 · la nube de puntos se ve en la app de iPhone"),
            color = CB.dim, fontSize = 11.sp)

        // — Los datos ———————————————————————————————————————
        Panel {
            // Every row is a pair of a label and its text. A null upload value shows as
            // local-only.
            for ((k, v) in listOf(
                tr("Robots") to tr("{0}  vs  {1}", bout.robotA, bout.robotB),
                tr("Evento") to bout.event,
                tr("Grabado") to bout.date.take(16).replace("T", " "),
                tr("Duración") to fmtSeconds(bout.durationSeconds),
                tr("En disco") to fmtBytes(bout.sizeBytes),
                tr("Origen") to bout.origin,
                "S3" to (bout.uploaded ?: tr("sólo en este Android")),
            )) {
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text(k.uppercase(), color = CB.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp, modifier = Modifier.width(78.dp))
                    Text(v, color = CB.paper, fontSize = 13.sp)
                }
            }
        }

        // — Acción principal + borrar ——————
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The label changes once the bout is in S3, but the action is still upload. The button
            // is disabled while session.uploading has an entry for this bout, so two uploads
            // cannot overlap.
            AccentButton(
                if (bout.uploaded != null) tr("Volver a subir") else tr("Subir a S3 · Singapur"),
                modifier = Modifier.weight(1f), enabled = session.uploading[bout.id] == null,
                onClick = { session.upload(bout) },
            )
            // After deleting, onClose clears the selection, so the pane returns to the placeholder
            // instead of waiting for the live lookup to miss.
            IconButton(onClick = { session.deleteBout(bout); onClose() }) {
                Icon(Icons.Default.Delete, null, tint = CB.mut)
            }
        }
    }
}

// combinedClickable pide OptIn; helper fino para no repetirlo.
@OptIn(ExperimentalFoundationApi::class)
internal fun Modifier.androidxCombinedClickable(onClick: () -> Unit, onLong: () -> Unit): Modifier =
    this.combinedClickable(onClick = onClick, onLongClick = onLong)
