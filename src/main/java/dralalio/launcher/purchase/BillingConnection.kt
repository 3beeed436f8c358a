/*
 * Keeps a BillingClient connected, starting an attempt on construction and another 8 seconds after
 * each disconnect. Each attempt calls startConnection with this object as listener and waits on a
 * channel that onBillingSetupFinished fills with the setup result. The connecting flag lets only
 * one attempt loop run at a time.
 */
package dralalio.launcher.purchase

import app.launcher.EventLogger
import app.launcher.describeBillingResult
import app.launcher.logError
import dralalio.launcher.util.BRException
import dralalio.launcher.util.LauncherShortcuts
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BillingConnection(private val scope: CoroutineScope,
                                 private val billingClient: BillingClient,
                                 private val analytics: EventLogger,
                                 private val onConnected: () -> Unit,
) : BillingClientStateListener {
    /**
     * With unlimited capacity, trySend from the callback never fails for lack of room, even before
     * receive is waiting.
     */
    private val purchaseUpdates = Channel<BillingResult>(Channel.UNLIMITED)
    /**
     * Set from the launch of an attempt loop until it finishes, so tryConnect calls in between do
     * nothing.
     */
    private val connecting = AtomicBoolean(false)

    init {
        tryConnect()
    }

    override fun onBillingServiceDisconnected() {
        scope.launch {
            delay(8000)
            tryConnect()
        }
    }

    override fun onBillingSetupFinished(resultInfo: BillingResult) {
        purchaseUpdates.trySend(resultInfo)
    }

    fun tryConnect() {
        if (!billingClient.isReady) {
            // getAndSet returns the old value, so only the call that flips false to true launches
            // a loop.
            if (!connecting.getAndSet(true)) {
                scope.launch {
                    LauncherShortcuts.retryExponentialBackoff(6, 4000, Long.MAX_VALUE, { true }) { attempt ->
                        if (billingClient.isReady) {
                            // Already connected, so onConnected runs without another
                            // startConnection.
                            this@BillingConnection.onConnected()
                            return@retryExponentialBackoff
                        }
                        val message = "Trying to start connection (attempt #$attempt)"
                        billingClient.startConnection(this@BillingConnection)
                        // The setup result arrives through onBillingSetupFinished
                        val resultInfo = purchaseUpdates.receive()
                        // Only OK calls onConnected; the listed codes return without throwing, and
                        // every other code throws BRException, logged first in the else case.
                        when (resultInfo.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                this@BillingConnection.onConnected()
                            }
                            -3, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                                describeBillingResult(resultInfo)
                            }
                            -1 -> {
                                throw BRException(resultInfo)
                            }
                            else -> {
                                val exception = BRException(resultInfo)
                                exception.logError()
                                throw exception
                            }
                        }
                    }
                    // The event name depends on isReady once the retry call returns.
                    analytics.logEvent(
                        if (billingClient.isReady) "billing_connection_successful"
                        else "billing_connection_failed"
                    )
                    // Cleared so a later tryConnect, such as after a disconnect, can start a new
                    // loop.
                    connecting.set(false)
                }
            }
        }
    }

    companion object
}
