/*
 * Calls onSelect with the event's slug; EventListItem remembers one per event.
 */
package ai.vallera.hub

internal class SelectEvent(
    private val onSelect: (String) -> Unit,
    private val event: Event,
) : () -> Unit {
    override fun invoke() = onSelect(event.slug)
}
