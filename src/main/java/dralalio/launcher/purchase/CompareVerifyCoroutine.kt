/*
 * Processes purchases on the IO dispatcher and, only if that reports eligible purchases, starts
 * verification on the caller's context.
 */
package dralalio.launcher.purchase

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CompareVerifyCoroutine(
    private val manager: PurchaseVerificationManager,
    private val purchases: List<Purchase>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val hasEligiblePurchases = withContext(Dispatchers.IO) {
            manager.processPurchases(purchases)
        }
        // Verification starts only after withContext returns, so processing is already finished.
        if (hasEligiblePurchases) {
            manager.startPurchaseVerification()
        }
    }
}
