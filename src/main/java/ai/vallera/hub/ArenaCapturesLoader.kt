/*
 * Suspending callback that forces the session to reload captures; the passed scope is ignored.
 */
package ai.vallera.hub

import kotlinx.coroutines.CoroutineScope

internal class ArenaCapturesLoader(private val session: Session) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { session.loadCaptures(force = true) }
}
