package ai.vallera.hub

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class Session(app: Application, private val prefs: Prefs, private val api: CloudAPI?) : AndroidViewModel(app) {

    /** Canjear un upgrade code. Devuelve null si ok, o el mensaje de error. */
    suspend fun redeem(code: String): String? {
        // Without an api the error text is returned, never thrown.
        val a = api ?: return tr("sin nube")
        return try {
            val c = code.trim().uppercase().removePrefix("VALLERA://UPGRADE/")
            val o = a.post("/redeem", mapOf("code" to c))
            me = Me.from(o); prefs.role = me.role.key; prefs.name = me.name
            // Solo un admin recarga usuarios, grants y estadísticas.
            if (isAdmin) { loadUsers(); loadGrants(); loadStats() }
            null
        } catch (e: Exception) { e.message }
    }

    /** Emite un grant y recarga la lista de grants. */
    suspend fun issueGrant(role: Role, name: String, note: String): Result<Grant> = runCatching {
        // A missing api becomes a failed Result rather than a thrown exception.
        val o = (api ?: throw CloudError(0, tr("sin nube")))
            .post("/grant", mapOf("role" to role.key, "name" to name, "note" to note))
        grant(o).also { loadGrants() }
    }

    /** Revoca un código. */
    suspend fun revoke(code: String) {
        // Failures are swallowed; with no api the post is skipped but grants still reload.
        runCatching {
            api?.post("/revoke", mapOf("code" to code)); loadGrants()
        }
    }

    /** Olvida una identidad y recarga usuarios y warriors. */
    suspend fun forget(identityId: String) {
        runCatching {
            api?.post("/forget", mapOf("identity" to identityId)); loadUsers(); loadWarriors()
        }
    }

    /** Despublica los warriors de una identidad. */
    suspend fun unpublish(identityId: String) {
        runCatching {
            api?.post("/unpublish", mapOf("identity" to identityId)); loadWarriors()
        }
    }
}
