/*
 * Maps an index to key(items[index]), so each position gets its item's key; an out-of-range index
 * throws.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

class ArenaItemsKey2(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
