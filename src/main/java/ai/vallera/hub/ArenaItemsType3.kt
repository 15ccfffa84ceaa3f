/*
 * Maps an index to contentType(items[index]); an out-of-range index throws rather than returning
 * null.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

class ArenaItemsType3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
