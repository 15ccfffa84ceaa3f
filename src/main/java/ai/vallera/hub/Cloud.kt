package ai.vallera.hub

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

// Cliente HTTP compartido para las peticiones de la app.
val http = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

/**
 * Media type for labelling JSON request bodies.
 */
internal val JSON = "application/json".toMediaType()
