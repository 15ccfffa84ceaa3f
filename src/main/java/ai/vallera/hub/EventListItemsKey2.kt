/*
 * Looks up items[index] and returns whatever key yields for it.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

class EventListItemsKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
