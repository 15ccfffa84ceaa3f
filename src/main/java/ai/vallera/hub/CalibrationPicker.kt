/*
 * Draws two segmented buttons that switch a caller-owned string state between "color" and "depth",
 * with each click writing its key into that state.
 */
package ai.vallera.hub

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SingleChoiceSegmentedButtonRowScope.CalibrationPicker(mode: MutableState<String>) {
    // Only the first value of each pair is stored and compared; the second is just the translated
    // label.
    listOf("color" to tr("Color"), "depth" to tr("Profundidad")).forEachIndexed { index, (value, label) ->
        SegmentedButton(
            selected = mode.value == value,
            onClick = { mode.value = value },
            shape = SegmentedButtonDefaults.itemShape(index, 2),
            colors = SegmentedButtonDefaults.colors(
                activeContainerColor = CB.accent,
                activeContentColor = CB.ink,
                inactiveContainerColor = CB.panel,
                inactiveContentColor = CB.paper
            ),
            label = { Text(label) }
        )
    }
}
