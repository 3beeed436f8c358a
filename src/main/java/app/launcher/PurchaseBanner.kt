/*
 * Fills a purchase sheet with a divider and a message. On Android 10 and later it also shows a
 * button that asks the connectivity object to open network settings.
 */
package app.launcher

import android.view.View
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.util.SdkVersionFlags

class PurchaseBanner(c: BillingSession) : PurchaseSheet(c) {
    private val presenter = purchaseManager.connectivity
    override fun bindContent() {
        divider.setVisibility(View.VISIBLE)
        loadingText.setVisibility(View.VISIBLE)
        loadingText.text = activity.getText(2131820777)
        if (SdkVersionFlags.isAtLeastAndroid10) {
            primaryButton.visibility = View.VISIBLE
            primaryButton.text = activity.getText(2131820778)
            primaryButton.setOnClickListener { presenter.openNetworkSettings() }
        }
    }
}
