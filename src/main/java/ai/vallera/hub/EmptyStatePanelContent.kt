/*
 * Shows a single message panel whose text depends only on session.cloudCapturesAt: 0L selects the
 * searching text, and any other value selects the text saying no fights exist yet.
 */
package ai.vallera.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class EmptyStatePanelContent(private val session: Session) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Panel {
            Text(
                text = if (session.cloudCapturesAt == 0L) tr("Buscando combates en S3…") else tr("No hay combates en S3 todavía. Sube uno desde este aparato y lo verá cualquier Admin."),
                color = CB.mut,
                fontSize = 12.sp
            )
        }
    }
}
