package ai.vallera.hub

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** AWS Signature Version 4: the headers that sign one request with the given credentials. */
object SigV4 {
    /** [path] and [query] go into the canonical request as given, so they must already be encoded. */
    fun headers(
        method: String, host: String, path: String, query: String,
        service: String, region: String, credentials: AWSCredentials,
        payloadHash: String, contentType: String?, now: Date = Date(),
    ): Map<String, String> {
        val amzDate = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(now)
        val day = amzDate.take(8)
        val signed = sortedMapOf("host" to host, "x-amz-date" to amzDate, "x-amz-content-sha256" to payloadHash)
        credentials.sessionToken?.let { signed["x-amz-security-token"] = it }
        contentType?.let { signed["content-type"] = it }
        val names = signed.keys.joinToString(";")
        val canonical = listOf(
            method, path, query, signed.entries.joinToString("") { "${it.key}:${it.value.trim()}\n" }, names, payloadHash,
        ).joinToString("\n")
        val scope = "$day/$region/$service/aws4_request"
        val toSign = "AWS4-HMAC-SHA256\n$amzDate\n$scope\n${sha256(canonical.toByteArray())}"
        var key = "AWS4${credentials.secretKey}".toByteArray()
        for (part in listOf(day, region, service, "aws4_request")) key = hmac(key, part)
        val auth = "AWS4-HMAC-SHA256 Credential=${credentials.accessKey}/$scope, SignedHeaders=$names, " +
            "Signature=${hmac(key, toSign).hex()}"
        // OkHttp sets the host from the URL, so it is signed but not returned.
        return signed.filterKeys { it != "host" } + ("Authorization" to auth)
    }

    fun sha256(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data).hex()

    /** URI-encodes one path segment: everything but A–Z, a–z, 0–9 and `-_.~` becomes %XX. */
    fun encode(s: String): String = s.toByteArray().joinToString("") {
        val c = it.toInt().toChar()
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "-_.~") "$c" else "%%%02X".format(it.toInt() and 0xff)
    }

    private fun hmac(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
