/*
 * Turns the Play Billing acknowledgement callback into a coroutine result: success updates the
 * manager's restore state and resumes the waiting continuation, while every other response code is
 * reported and resumes it with a PVException that carries the purchase.
 */
package dralalio.launcher.purchase

import app.launcher.logError
import app.launcher.ErrorReporter
import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AcknowledgeListener(
    private val continuation: CancellableContinuation<Unit>,
    private val manager: PurchaseVerificationManager,
    private val purchase: Purchase
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The restore state is updated before resuming, so the coroutine sees it when it
                // continues, and the return skips the failure path below.
                manager.updateRestoreState()
                continuation.resume(Unit)
                return
            }

            // A lost connection starts a reconnect, but this acknowledgement still fails through
            // the code below.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> manager
                .api.reconnectBilling()

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR -> {}
            else -> {
                // Unexpected codes are logged here as well as being reported below.
                BRException(billingResult).logError()
            }
        }
        val error = BRException(billingResult)
        ErrorReporter.logException(error, "Acknowledgment failed")

        val errorCode = if (error.isRetryable) {
            0
        } else {
            6
        }
        val pvException = PVException(
            errorCode,
            GooglePurchaseInfo(purchase),
            BRException(billingResult)
        )
        continuation.resumeWithException(pvException)
    }
}
