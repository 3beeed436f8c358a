/*
 * Purchase view that shows two buttons, labels them with the primary and tertiary texts and routes
 * their taps to the billing session's primary and secondary actions.
 */
package app.launcher

import android.view.View
import dralalio.launcher.purchase.BillingSession

class DualActionPanel(session: BillingSession) : PurchaseItemView(session) {
    private var enabled = false
    override fun isSubscription(): Boolean = enabled

    override fun setPriceTexts(tertiaryText: CharSequence, priceText: CharSequence, primaryText: CharSequence) {
        val primaryButton = primaryButton.apply {
            visibility = View.VISIBLE
        }
        val tertiaryButton = tertiaryButton.apply {
            visibility = View.VISIBLE
        }

        primaryButton.text = primaryText
        tertiaryButton.text = tertiaryText

        // setOnClickListener replaces any earlier listener, so calling this again does not stack
        // handlers.
        primaryButton.setOnClickListener {
            session.onPrimaryAction()
        }
        tertiaryButton.setOnClickListener {
            session.onSecondaryAction()
        }
    }
}
