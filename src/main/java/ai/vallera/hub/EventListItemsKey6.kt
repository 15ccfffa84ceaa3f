/*
 * Gives the key for the item at index by calling key.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

class EventListItemsKey6(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
