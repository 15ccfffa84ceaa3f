/*
 * Constant function that discards its argument and returns null.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

object EventListItemsNull1 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
