/*
 * Draws one full-width row as a lazy list header: on the left, a kicker with the total number of
 * bouts in the session, and on the right, a muted count of bouts still waiting to upload.
 */
package ai.vallera.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class BoutsHeader(
        private val session: Session,
) {
        @Composable
        fun invoke(scope: LazyItemScope) {
                Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                ) {
                        Kicker(tr("En este Android · {0}", session.bouts.size))
                        // The weighted spacer takes the leftover width, so the pending text sits
                        // at the far right.
                        Spacer(Modifier.weight(1f))
                        // A bout is pending only while uploaded is null; for example, three bouts
                        // with one uploaded gives 2 pendientes.
                        val pending = session.bouts.count { it.uploaded == null }
                        Text(tr("Subidas a S3 · {0} pendientes", pending),
                                color = CB.mut, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
        }
}
