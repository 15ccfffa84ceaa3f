/*
 * Gets temporary AWS credentials from the Cognito Identity JSON API using only the pool id in
 * CloudConfig. credentials() returns the in-memory copy when fresh. Otherwise it exchanges the
 * stored identity id, creating one with GetId if absent, through GetCredentialsForIdentity, and
 * retries once with a new id on a 400. The id persists in the "cloud" preferences while
 * credentials stay in memory, and reset() drops both.
 */
package ai.vallera.hub

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Credenciales AWS temporales vía Cognito Identity con solo identityPoolId:
 *
 *   GetId(IdentityPoolId) → IdentityId (guardado en prefs)
 *   GetCredentialsForIdentity(IdentityId); si responde 400 se pide un IdentityId nuevo.
 */
class CognitoIdentity(private val ctx: Context, private val cfg: CloudConfig) {
    private val prefs = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE)
    private val lock = Mutex()
    @Volatile
    private var cached: AWSCredentials? = null   // Expiration en ms epoch

    val identityId: String? get() = prefs.getString("identity", null)

    suspend fun credentials(): AWSCredentials {
        // The mutex makes concurrent callers wait for a single refresh instead of each calling
        // Cognito.
        lock.withLock {
            return withContext(Dispatchers.IO) {
                // Reused only with over 60 s left; one expiring in 30 s is refetched.
                cached?.takeIf { it.expires - System.currentTimeMillis() > 60_000 }?.let { return@withContext it }
                val id = identityId ?: fetchId()
                val resp = try {
                    call("GetCredentialsForIdentity",
                        """{"IdentityId":"$id"}""")
                } catch (e: CloudError) {
                    // Only a 400 gets a retry: fetchId overwrites the stored id first.
                    if (e.status != 400) throw e
                    call("GetCredentialsForIdentity",
                        """{"IdentityId":"${fetchId()}"}""")
                }
                val c = resp["Credentials"]?.jsonObject
                    ?: throw CloudError(0, "Cognito sin credenciales")
                AWSCredentials(
                    accessKey = c.str("AccessKeyId"),
                    secretKey = c.str("SecretKey"),
                    sessionToken = c.str("SessionToken"),
                    expires = ((c["Expiration"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0) * 1000).toLong(),
                ).also { cached = it }
            }
        }
    }

    /**
     * The next credentials() call then has to create a new identity through GetId.
     */
    fun reset() { cached = null; prefs.edit().remove("identity").apply() }

    private fun fetchId(): String {
        val resp = call("GetId", """{"IdentityPoolId":"${cfg.identityPoolId}"}""")
        val id = resp.str("IdentityId").ifEmpty { throw CloudError(0, "sin IdentityId") }
        prefs.edit().putString("identity", id).apply()
        cached = null
        return id
    }

    private fun call(op: String, body: String): JsonObject {
        val req = Request.Builder()
            .url(cfg.cognitoURL + "/")
            .post(body.toRequestBody("application/x-amz-json-1.1".toMediaType()))
            .header("X-Amz-Target", "AWSCognitoIdentityService.$op")
            .build()
        http.newCall(req).execute().use { resp ->
            val obj = runCatching {
                val raw = resp.body?.string() ?: "{}"
                json.parseToJsonElement(raw).jsonObject
            }.getOrElse { JsonObject(emptyMap()) }
            if (!resp.isSuccessful)
                throw CloudError(resp.code, obj.str("message").ifEmpty { "Cognito ${resp.code}" })
            return obj
        }
    }
}
