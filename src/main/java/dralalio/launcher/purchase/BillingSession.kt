package dralalio.launcher.purchase

import dralalio.launcher.ui.BaseActivity

interface BillingSession {
    val uiConnection: BaseActivity
    val resultChannel: PurchaseReceiver

    /**
     * Receives a billing response code, such as OK or BILLING_UNAVAILABLE.
     */
    fun onStateChanged(billingResponseCode: Int)

    /** The plan buttons of the sheets: the highlighted plan, the other plan, the link to all plans. */
    fun onPrimaryAction()
    fun onSecondaryAction()
    fun onLabelClicked()
}

/** The pro screen's controller, as the sheets and backgrounds name it. */
typealias PurchaseReceiver = PurchaseUiHelper
