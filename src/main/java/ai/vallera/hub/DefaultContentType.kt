/*
 * Content-type function that returns null for every item it receives.
 */
package ai.vallera.hub

internal object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(
        item: Any?
    ): Nothing? {
        return null
    }
}
