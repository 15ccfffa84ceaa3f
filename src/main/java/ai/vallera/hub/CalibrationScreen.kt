package ai.vallera.hub

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Switches the Arena tab between controlling the Recorder and calibrating its camera. */
@Composable
fun ModePicker(session: Session, current: Session.Mode) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        listOf(Session.Mode.ARENA to tr("Control"), Session.Mode.CALIBRATION to tr("Calibración")).forEachIndexed { i, (mode, label) ->
            SegmentedButton(
                selected = current == mode,
                onClick = { session.mode = mode },
                shape = SegmentedButtonDefaults.itemShape(i, 2),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = CB.accent, activeContentColor = CB.ink,
                    inactiveContainerColor = CB.panel, inactiveContentColor = CB.paper,
                ),
                label = { Text(label) },
            )
        }
    }
}

// ARENA · CALIBRACIÓN. ───────────────────────────────────────────────────────
// El estado de la cámara, su imagen en vivo en color o en profundidad, sus
// ajustes y la vuelta de la pantalla HDMI al directo.
@Composable
fun CalibrationScreen(session: Session) {
    val scope = rememberCoroutineScope()
    val stream = remember { mutableStateOf("color") }
    // The stream runs while this screen shows and follows the picker.
    DisposableEffect(stream.value) {
        session.startStream(stream.value)
        onDispose { session.stopStream() }
    }
    val auto = remember { mutableStateOf(true) }
    val laser = remember { mutableStateOf("") }
    val depth = remember { mutableStateOf("") }
    val streamDec = remember { mutableStateOf("") }
    val recDec = remember { mutableStateOf("") }
    val pointFps = remember { mutableStateOf("") }
    val fps = remember { mutableStateOf("") }
    val hdmi = remember { mutableStateOf(true) }
    val msg = remember { mutableStateOf("") }
    // The camera's settings as the Recorder has them now.
    LaunchedEffect(Unit) {
        runCatching { session.recorder.settings() }.onSuccess { o ->
            auto.value = o.str("auto_exposure") == "true"; hdmi.value = o.str("hdmi") == "true"
            laser.value = o.str("laser_power"); depth.value = o.str("max_depth_m")
            streamDec.value = o.str("stream_decimation"); recDec.value = o.str("record_decimation")
            pointFps.value = o.str("record_point_fps"); fps.value = o.str("stream_fps")
        }.onFailure { msg.value = tr("No se pudo: {0}", it.message) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ModePicker(session, Session.Mode.CALIBRATION)
        Panel { CalibrationStatusLine(session.status) }
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { CalibrationPicker(stream) }
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(CB.panel, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            val frame = session.frame
            if (frame == null) Text(tr("Esperando la imagen del Recorder…"), color = CB.dim)
            else Image(frame.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        Panel {
            Kicker(tr("Ajustes de la cámara"))
            SwitchLine(tr("Exposición automática"), auto)
            LabeledField(tr("Potencia del láser"), laser)
            LabeledField(tr("Profundidad máxima (m)"), depth)
            LabeledField(tr("Diezmado del directo"), streamDec)
            LabeledField(tr("Diezmado de la grabación"), recDec)
            LabeledField(tr("Nube de puntos (fps)"), pointFps)
            LabeledField(tr("Directo (fps)"), fps)
            SwitchLine(tr("Salida HDMI"), hdmi)
            // Sent only when every number reads as one.
            val valid = listOf(laser, depth).all { it.value.toFloatOrNull() != null } &&
                listOf(streamDec, recDec, pointFps, fps).all { it.value.toIntOrNull() != null }
            AccentButton(tr("Aplicar"), enabled = valid) {
                scope.launch {
                    applySettings(
                        session, auto.value, laser.value.toFloat(), depth.value.toFloat(), streamDec.value.toInt(),
                        recDec.value.toInt(), pointFps.value.toInt(), fps.value.toInt(), hdmi.value, msg,
                    )
                }
            }
            if (msg.value.isNotEmpty()) Text(msg.value, color = CB.mut, fontSize = 12.sp)
        }
        AccentButton(tr("Volver la pantalla HDMI al directo"), filled = false) { session.hdmiLive() }
    }
}

@Composable
private fun SwitchLine(label: String, state: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = CB.paper, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(state.value, { state.value = it })
    }
}
