/*
 * Click callback that stores its bout in menuBout, replacing any earlier value.
 */
package ai.vallera.hub

import androidx.compose.runtime.MutableState

internal class ArenaMenuBoutAction(private val bout: Bout, private val menuBout: MutableState<Bout?>) : () -> Unit {
    override fun invoke() { menuBout.value = bout }
}
