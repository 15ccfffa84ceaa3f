/*
 * Click handler that passes the held event's slug to onSelect.
 */
package ai.vallera.hub

internal class EventListSelectSlug4(
    private val onSelect: (String) -> Unit,
    private val event: Event,
) : () -> Unit {
    override fun invoke() = onSelect(event.slug)
}
