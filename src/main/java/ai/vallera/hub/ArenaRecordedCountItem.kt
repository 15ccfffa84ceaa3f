/*
 * Lazy-list item showing a kicker whose translated text gets the size of session.remote as {0}.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ArenaRecordedCountItem(
    private val session: Session,
) {

    @Composable fun invoke(scope: LazyItemScope) {
        Kicker(tr("En el Recorder · {0}", session.remote.size))
    }
}
