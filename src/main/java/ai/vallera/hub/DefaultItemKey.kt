/*
 * Item-key function that returns null for any item passed in.
 */
package ai.vallera.hub

internal object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(
        item: Any?
    ): Nothing? {
        return null
    }
}
