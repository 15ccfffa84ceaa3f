/*
 * Click callback that stores its capture in menuRemote, replacing whatever capture was there.
 */
package ai.vallera.hub

import androidx.compose.runtime.MutableState

internal class ArenaMenuRemoteAction(private val capture: Capture, private val menuRemote: MutableState<Capture?>) : () -> Unit {
    override fun invoke() { menuRemote.value = capture }
}
