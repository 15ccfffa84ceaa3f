/*
 * Turns an index into a content type by passing items[index] to contentType.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

class EventDetailItemsContentType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
