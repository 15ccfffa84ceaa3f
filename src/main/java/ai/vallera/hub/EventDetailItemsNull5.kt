/*
 * Ignores its argument and returns null for any input given.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

object EventDetailItemsNull5 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
