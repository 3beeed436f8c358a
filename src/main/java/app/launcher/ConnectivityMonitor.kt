/*
 * Reports whether the device has an internet-capable network, opens the system connectivity
 * settings, and suspends a coroutine until a network becomes available. awaitConnection checks
 * that it runs on the main thread, then delegates to awaitConnectionOn. awaitConnectionOn returns
 * at once if already connected; otherwise it registers a ConnectivityCallback. That callback
 * unregisters itself and resumes the continuation on the first onAvailable, optionally posting
 * through a Handler on the given looper. Cancelling the coroutine unregisters the callback
 * instead.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.annotation.MainThread
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ConnectivityMonitor(val context: Context) {
    /**
     * Fetched lazily on first use; the nested callback reaches it through its monitor reference to
     * unregister itself.
     */
    private val connectivityManager by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    fun isConnected(): Boolean = if (SdkVersionFlags.isAtLeastMarshmallow) {
        // A null active network or null capabilities makes the safe call yield null, and the ==
        // true comparison turns that into false.
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } else {
        // On older releases, this counts as connected only when the active network type is Wi-Fi,
        // mobile or Ethernet; with no active network it returns false.
        connectivityManager.activeNetworkInfo
            ?.let { network ->
                @Suppress("DEPRECATION")
                listOf(
                    ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_MOBILE,
                    ConnectivityManager.TYPE_ETHERNET
                )
                    .contains(network.type)
            } == true
    }

    fun openNetworkSettings() {
        // Android 10 and later open the connectivity panel; earlier releases open Wi-Fi settings.
        val intent = Intent(
            if (SdkVersionFlags.isAtLeastAndroid10) Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else Settings.ACTION_WIFI_SETTINGS
        )
            .also {
                if (SdkVersionFlags.isAtLeastAndroid10) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                else it.addTaskFlags(true)
            }
        context.startActivity(intent)
    }

    /**
     * Waits for an active, viable connection, resuming the caller on the main thread.
     */
    @MainThread
    suspend fun awaitConnection() {
        LauncherShortcuts.assertOnMainThread()
        awaitConnectionOn(Looper.getMainLooper())
    }

    /**
     * Waits for an active connection.
     * @param looper the [Looper] to resume the caller on.  Null resumes directly on the network callback's thread.
     */
    suspend fun awaitConnectionOn(looper: Looper?) {
        // first check connectivity before bothering with anything else..
        if (isConnected()) return

        return suspendCancellableCoroutine<Unit> { continuation ->
            // build network request and callback
            val request: NetworkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // register connectivity callback
            val callback = ConnectivityCallback(
                continuation = continuation,
                monitor = this,
                looper = looper
            )
            connectivityManager.registerNetworkCallback(request, callback)

            // Unregistering fails with IllegalArgumentException when onAvailable has already
            // unregistered the callback, so that case is only printed.
            continuation.invokeOnCancellation {
                try {
                    connectivityManager.unregisterNetworkCallback(callback)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private class ConnectivityCallback(
        private val continuation: CancellableContinuation<Unit>,
        private val monitor: ConnectivityMonitor,
        private val looper: Looper?,
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * Guards against a second onAvailable call resuming the continuation twice, which would
         * throw.
         */
        private var resumed = false

        override fun onAvailable(network: Network) {
            monitor.connectivityManager.unregisterNetworkCallback(this)
            if (resumed) {
                return
            }
            resumed = true
            // A null looper resumes on the callback's thread; otherwise the resume is posted so
            // the caller continues on that looper's thread.
            if (looper == null) {
                continuation.resume(Unit)
            } else {
                Handler(looper)
                    .post { continuation.resume(Unit) }
            }
        }
    }
}
