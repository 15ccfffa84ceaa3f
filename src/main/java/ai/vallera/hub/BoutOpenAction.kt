/*
 * Wraps a bout and its callback as a no-argument function that opens that bout.
 */
package ai.vallera.hub

internal class BoutOpenAction(private val onOpen: (Bout) -> Unit, private val bout: Bout) : () -> Unit {
    override fun invoke() {
        onOpen(bout)
    }
}
