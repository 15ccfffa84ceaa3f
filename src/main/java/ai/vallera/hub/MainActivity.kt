package ai.vallera.hub

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private val session: Session by viewModels()
    /**
     * This is Compose state, so assigning it recomposes Root with the new code.
     */
    private var pendingCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lang.load(this)
        enableEdgeToEdge()
        handle(intent); setContent { ValleraTheme { Root(session, pendingCode, { pendingCode = null }) } }
    }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }
    private fun handle(i: Intent?) {
        val d = i?.data ?: return
        if (d.scheme != "vallera" || d.host != "upgrade") return
        pendingCode = d.lastPathSegment?.uppercase()
    }
}
