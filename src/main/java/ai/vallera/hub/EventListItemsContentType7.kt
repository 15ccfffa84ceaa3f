/*
 * Resolves an index to the content type of items[index]; out-of-range indexes throw.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

class EventListItemsContentType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
