/*
 * Maps an index to the value key returns for items[index].
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

class EventDetailItemsKey6(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
