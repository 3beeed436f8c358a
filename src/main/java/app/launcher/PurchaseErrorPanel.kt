/*
 * Renders a purchase sheet's error state: setPriceTexts shows an activating indicator, an error
 * header naming the app, a resubscribe button that starts a purchase through pricing, and a button
 * that calls retry on purchaseManager.
 */
package app.launcher

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.launchPurchase

class PurchaseErrorPanel(session: BillingSession) : PurchaseItemView(session) {

    /**
     * Both flags are fixed at false, so the two overrides below always report no subscription and
     * no enabled action.
     */
    private val isSubscription: Boolean = false
    private val isActionEnabled: Boolean = false

    override fun hasSubscription(): Boolean = isSubscription

    override fun hasActionEnabled(): Boolean = isActionEnabled

    override fun setPriceTexts(
        text1: CharSequence,
        text2: CharSequence,
        text3: CharSequence
    ) {
        with (sheetView.findViewById<TextView>(R.id.textViewIndeterminate)) {
            visibility = View.VISIBLE
            setText(R.string.state_activating)
        }
        with (headerTextView) {
            visibility = View.VISIBLE
            text = activity.getString(R.string.error_text, activity.getString(R.string.app_name))
        }
        with (resubscribeButton) {
            visibility = View.VISIBLE
            text = activity.getString(R.string.resubscribe_button, activity.getString(R.string.title_purchase))
            setOnClickListener {
                pricing.launchPurchase()
            }
        }
        with (tertiaryButton) {
            visibility = View.VISIBLE
            // Of the three price texts, only the first is shown, as the retry button's label.
            text = text1
            setOnClickListener {
                purchaseManager.retry()
            }
        }
    }
}
