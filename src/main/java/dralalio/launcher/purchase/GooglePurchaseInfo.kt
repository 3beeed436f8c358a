/*
 * Adapts a billing-library Purchase to PurchaseInfo; every property reads the wrapped purchase on
 * each access, so nothing is cached.
 */
package dralalio.launcher.purchase

import com.android.billingclient.api.Purchase

class GooglePurchaseInfo(private val purchase: Purchase) : PurchaseInfo {
    override val purchaseTime: Long get() = purchase.purchaseTime
    override val orderId: String get() = purchase.orderId
    /**
     * Reads the same token that purchaseToken returns.
     */
    override val orderId2: String? get() = purchase.purchaseToken
    override val isAcknowledged: Boolean get() = purchase.isAcknowledged
    override val purchaseToken: String get() = purchase.purchaseToken
}
