/*
 * Returns every entitlement in the manager's purchase store; the scope argument goes unused.
 */
package dralalio.launcher.purchase

import kotlinx.coroutines.CoroutineScope

internal class PurchasesQueryCoroutine(
    private val manager: PurchaseVerificationManager
) : suspend (CoroutineScope) -> List<PurchaseEntitlement> {
    override suspend fun invoke(scope: CoroutineScope): List<PurchaseEntitlement> {
        return manager.purchaseStore.getAll()
    }
}
