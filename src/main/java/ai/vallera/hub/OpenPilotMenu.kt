/*
 * Callback that sets the shared menuPilot state to its pilot when invoked.
 */
package ai.vallera.hub

import androidx.compose.runtime.MutableState

internal class OpenPilotMenu(

    private val pilot: Pilot,

    private val menuPilot: MutableState<Pilot?>,

) : Function0<Unit> {
  override fun invoke() {
    menuPilot.value = pilot
  }
}
