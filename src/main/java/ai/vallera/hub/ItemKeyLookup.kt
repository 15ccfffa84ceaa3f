/*
 * Adapts a per-item key function to a lookup by index into items.
 */
package ai.vallera.hub

internal class ItemKeyLookup(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
