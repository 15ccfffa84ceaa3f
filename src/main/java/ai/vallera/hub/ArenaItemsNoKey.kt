/*
 * A one-argument function that ignores its input and always returns null.
 */
package ai.vallera.hub

import kotlin.jvm.internal.Lambda

object ArenaItemsNoKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(any: Any?): Nothing? {
        return null
    }
}
