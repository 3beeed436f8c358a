package dralalio.launcher.purchase

import com.android.billingclient.api.Purchase

class GooglePurchaseInfo(private val purchase: Purchase) : PurchaseInfo {
    override val purchaseTime: Long get() = purchase.purchaseTime
    override val orderId: String get() = purchase.BmZAvKDZzyKRzOi8GCn()
    override val orderId2: String? get() = purchase.MuQvSdvHIem0OabHX4Oa()
    override val isAcknowledged: Boolean get() = purchase.xOpMWJPkE3g7ad7Hs0ot0()
    override val purchaseToken: String get() = purchase.mrmNB15F79oeiqV8FtoMMOXdvKIas()
}
