/*
 * Bundles AWS access and secret keys with an optional session token and an expiry value.
 */
package ai.vallera.hub

data class AWSCredentials(
    val accessKey: String,
    val secretKey: String,
    val sessionToken: String?,
    val expires: Long,
)
