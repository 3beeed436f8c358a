package dralalio.launcher.purchase

import dralalio.launcher.ui.BaseActivity

interface BillingSession {
    val uiConnection: BaseActivity
    val resultChannel: PurchaseReceiver

    fun onStateChanged(billingResponseCode: Int)
}
