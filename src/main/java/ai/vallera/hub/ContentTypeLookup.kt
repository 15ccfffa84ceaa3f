/*
 * Adapts a per-item contentType function to a lookup by index into items.
 */
package ai.vallera.hub

internal class ContentTypeLookup(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
