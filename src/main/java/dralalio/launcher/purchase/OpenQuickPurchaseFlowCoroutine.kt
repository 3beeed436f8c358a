/*
 * Holds a purchase entitlement and the verification manager as a suspend block that takes a
 * CoroutineScope. Invoking it passes the entitlement to verifyPurchase and ignores the scope.
 */
package dralalio.launcher.purchase

import kotlinx.coroutines.CoroutineScope

/** Coroutine block that verifies the given purchase entitlement. */
class OpenQuickPurchaseFlowCoroutine(
        private val purchase: PurchaseEntitlement,
        private val manager: PurchaseVerificationManager,
        private val listener: ClientIdentity.Data
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        manager.verifyPurchase(purchase)
    }
}
