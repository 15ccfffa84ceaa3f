/*
 * Returns null whatever argument it receives, holding no state.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

object EventListItemsNull5 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
