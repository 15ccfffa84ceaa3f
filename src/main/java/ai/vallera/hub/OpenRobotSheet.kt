/*
 * Callback that sets the shared robotSheet state to its pilot when invoked.
 */
package ai.vallera.hub

import androidx.compose.runtime.MutableState

internal class OpenRobotSheet(

    private val pilot: Pilot,

    private val robotSheet: MutableState<Pilot?>,

) : Function0<Unit> {
  override fun invoke() {
    robotSheet.value = pilot
  }
}
