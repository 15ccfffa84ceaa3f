package ai.vallera.hub

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Joins the Recorder's WiFi through the platform's network request, and lets it go again. */
class WifiJoiner(ctx: Context) {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** True once the WiFi [ssid] is up and this app is bound to it; false when it doesn't come within 15 s. */
    suspend fun join(ssid: String, password: String): Boolean {
        release()
        val spec = WifiNetworkSpecifier.Builder().setSsid(ssid)
            .apply { if (password.isNotEmpty()) setWpa2Passphrase(password) }.build()
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(spec).build()
        return withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine { cont ->
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // The Recorder's WiFi has no Internet, so the app's traffic must be sent there explicitly.
                        cm.bindProcessToNetwork(network)
                        if (cont.isActive) cont.resume(true)
                    }
                    override fun onUnavailable() { if (cont.isActive) cont.resume(false) }
                }
                callback = cb
                cont.invokeOnCancellation { release() }
                cm.requestNetwork(request, cb)
            }
        } ?: false
    }

    fun release() {
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        cm.bindProcessToNetwork(null)
    }
}
