package dralalio.launcher.purchase

import kotlinx.coroutines.CoroutineScope

internal class PurchasesQueryCoroutine(
    private val manager: PurchaseVerificationManager
) : suspend (CoroutineScope) -> List<PurchaseRecord> {
    override suspend fun invoke(scope: CoroutineScope): List<PurchaseRecord> {
        return manager.purchaseDao.getPurchases()
    }
}
