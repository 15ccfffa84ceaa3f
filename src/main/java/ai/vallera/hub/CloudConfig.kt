package ai.vallera.hub

import android.content.Context
import kotlinx.serialization.json.jsonObject

/**
 * Configuración de Vallera Cloud, leída de `assets/seed/cloud.json`.
 */
class CloudConfig(
    val region: String,
    val bucket: String,
    val identityPoolId: String,
    val apiURL: String,   // URL base de la API, sin barra final
    val endpoint: String? = null,   // URL base que sustituye a S3 y Cognito (p. ej. un servidor local)
) {
    val s3URL: String get() = endpoint ?: "https://$bucket.s3.$region.amazonaws.com"
    val cognitoURL: String get() = endpoint ?: "https://cognito-identity.$region.amazonaws.com"

    companion object {
        /** Carga `assets/seed/cloud.json`. null si falta o está corrupto. */
        fun load(ctx: Context): CloudConfig? = runCatching {
            val text = ctx.assets.open("seed/cloud.json").bufferedReader().use { it.readText() }
            // jsonObject throws if the root is not an object; runCatching turns that, a missing
            // asset or bad JSON into null.
            val c = json.parseToJsonElement(text).jsonObject
            // trimEnd strips every trailing slash, not just one.
            CloudConfig(
                region = c.str("region"),
                bucket = c.str("bucket"),
                identityPoolId = c.str("identityPoolId"),
                apiURL = c.str("apiURL").trimEnd('/'),
                endpoint = c.str("endpoint").trimEnd('/').ifEmpty { null },
            )
        }.getOrNull()
    }
}
