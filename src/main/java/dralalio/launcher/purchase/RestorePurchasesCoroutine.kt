/*
 * Saves the given purchases into the manager's store, then rewrites the flags of each entitlement,
 * keyed by orderId2.
 */
package dralalio.launcher.purchase

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class RestorePurchasesCoroutine(
    private val manager: PurchaseVerificationManager,
    private val purchases: AtomicReference<List<PurchaseEntitlement>?>,
    private val entitlements: AtomicReference<List<PurchaseEntitlement>?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both references must hold lists when this runs, because a null value makes the !!
        // operator throw.
        manager.purchaseStore.insertAll(purchases.get()!!)

        entitlements.get()!!.forEach { entitlement ->
            // clear flag 0x10 and set the four lowest flag bits
            val flags = (entitlement.flags and 0x10.inv()) or 1 or 2 or 8 or 4
            manager.purchaseStore.updateFlags(entitlement.orderId2, flags)
        }
    }
}
