package ai.vallera.hub

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.text.Charsets

/**
 * Cliente de los endpoints HTTP de la board (API Gateway) y de S3,
 * firmado con SigV4 usando las credenciales de Cognito.
 */
class CloudAPI(
    val cfg: CloudConfig,
    val identity: CognitoIdentity,
) {
    /** POST a la API REST vía API Gateway + SigV4 (nombre de servicio
     *  "execute-api"). Los valores nulos se descartan y el resto se
     *  convierte a string para mandar JSON plano. */
    suspend fun post(path: String, body: Map<String, Any?> = emptyMap()): JsonObject =
        withContext(Dispatchers.IO) {
            val creds = identity.credentials()
            val jsonBody = JsonObject(
                body.filterValues { it != null }.mapValues { (_, v) -> JsonPrimitive(v.toString()) }
            ).toString().toByteArray(Charsets.UTF_8)
            val url = cfg.apiURL + path
            val host = url.substringAfter("://").substringBefore("/")
            val auth = SigV4.headers(
                method = "POST", host = host, path = path, query = "",
                service = "execute-api", region = cfg.region, credentials = creds,
                payloadHash = SigV4.sha256(jsonBody), contentType = "application/json",
            )
            val req = Request.Builder().url(url)
                .post(jsonBody.toRequestBody(JSON))
                .apply { auth.forEach { (k, v) -> header(k, v) } }
                .build()
            http.newCall(req).execute().use { resp ->
                val obj = runCatching {
                    // A missing, non-JSON or non-object body becomes an empty object, so the HTTP
                    // status check below still runs.
                    val text = resp.body?.string() ?: "{}"
                    json.parseToJsonElement(text).jsonObject
                }.getOrDefault(JsonObject(emptyMap()))
                // The message comes from "error", then "message", then falls back to "API <code>".
                if (!resp.isSuccessful) throw CloudError(resp.code, obj.str("error").ifEmpty { obj.str("message").ifEmpty { "API ${resp.code}" } })
                obj
            }
        }

    /** PUT de un archivo local al S3 del usuario, bajo users/<identityId>/.
     *  Devuelve la clave S3 resultante. */
    suspend fun putOwn(file: File, relative: String, contentType: String): String =
        withContext(Dispatchers.IO) {
            // Without an identity this fails with code 0 before any network call.
            val uid = identity.identityId ?: throw CloudError(0, "sin identidad")
            val key = "users/$uid/$relative"
            val creds = identity.credentials()
            val host = cfg.s3URL.substringAfter("://")
            // Codifica cada segmento de la clave por separado, conservando las `/`.
            val canonicalPath = "/" + key.split("/").joinToString("/") { SigV4.encode(it) }
            // The file is streamed without being hashed, so the payload is signed as unsigned.
            val auth = SigV4.headers(
                method = "PUT", host = host, path = canonicalPath, query = "",
                service = "s3", region = cfg.region, credentials = creds,
                payloadHash = "UNSIGNED-PAYLOAD", contentType = contentType,
            )
            val req = Request.Builder().url(cfg.s3URL + canonicalPath)
                .put(file.asRequestBody(contentType.toMediaType()))
                .apply { auth.forEach { (k, v) -> header(k, v) } }
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw CloudError(resp.code, "S3 rechazó la subida (${resp.code})")
            }
            // The returned key is unencoded, unlike the signed path.
            key
        }

    /** Descarga de una URL a un archivo local, con progreso 0..1. */
    suspend fun fetch(url: String, dest: File, progress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw CloudError(resp.code, "S3 devolvió ${resp.code}")
                val body = resp.body!!
                // contentLength() is -1 when the size is unknown; the floor of 1 avoids a division
                // by zero or negative progress, and coerceAtMost then caps the value at 1. With a
                // known 200000-byte body, the first 65536-byte chunk reports about 0.33.
                val total = body.contentLength().coerceAtLeast(1)
                // outputStream() overwrites any existing dest file.
                dest.parentFile?.mkdirs()
                dest.outputStream().use { out ->
                    resp.body!!.byteStream().use { input ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            progress((done.toFloat() / total).coerceAtMost(1f))
                        }
                    }
                }
            }
        }

    /** GET de un objeto bajo public/ en el bucket vía SigV4.
     *  [relative] es la parte bajo ese prefijo. */
    suspend fun getPublic(relative: String): ByteArray = withContext(Dispatchers.IO) {
        val creds = identity.credentials()
        val host = cfg.s3URL.substringAfter("://")
        val path = "/public/" + relative.split("/").joinToString("/") { SigV4.encode(it) }
        // A GET has no body, so the hash of an empty byte array is signed.
        val auth = SigV4.headers(
            method = "GET", host = host, path = path, query = "",
            service = "s3", region = cfg.region, credentials = creds,
            payloadHash = SigV4.sha256(ByteArray(0)), contentType = null,
        )
        val req = Request.Builder().url(cfg.s3URL + path)
            .apply { auth.forEach { (k, v) -> header(k, v) } }.build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw CloudError(resp.code, "no está en S3")
            resp.body!!.bytes()
        }
    }
}
