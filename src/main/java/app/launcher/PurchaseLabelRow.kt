/*
 * Subscription purchase row whose subtitle shows only the partial price and sends taps to the
 * billing session's label handler.
 */
package app.launcher

import android.view.View
import dralalio.launcher.purchase.BillingSession

class PurchaseLabelRow(
  session: BillingSession
) : PurchaseItemView(session) {
  override fun isSubscription() = true

  /**
   * The title and full arguments are ignored here.
   */
  override fun setPriceTexts(title: CharSequence, full: CharSequence, partial: CharSequence) {
    subtitleView.apply {
      visibility = View.VISIBLE
      text = partial
      setOnClickListener { billingSession.onLabelClicked() }
    }
  }
}
