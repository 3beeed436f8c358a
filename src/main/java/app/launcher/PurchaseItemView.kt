package app.launcher

import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession

/**
 * A purchase sheet with the plans' buttons. [bindContent] hands [setPriceTexts] the texts of the
 * plan's products (lifetime, monthly, yearly) from the store's details, or their product ids while
 * the store has not answered.
 */
abstract class PurchaseItemView(protected val session: BillingSession) : PurchaseSheet(session) {
    protected val billingSession get() = session
    protected val tertiaryButton: TextView = sheetLayout.findViewById(R.id.purchase_tertiary)
    protected val resubscribeButton: TextView = sheetLayout.findViewById(R.id.purchase_resubscribe)
    protected val subtitleView: TextView = sheetLayout.findViewById(R.id.purchase_subtitle)

    open fun isSubscription() = false
    open fun hasSubscription() = isSubscription()
    open fun hasActionEnabled() = true

    abstract fun setPriceTexts(text1: CharSequence, text2: CharSequence, text3: CharSequence)

    override fun bindContent() {
        val ids = pricing.currentPromo?.skus ?: pricing.promoSkus
        val details = purchaseManager.currentPromoSkuDetails() ?: purchaseManager.promoSkuDetails()
        setPriceTexts(label(details.third, ids.third), label(details.first, ids.first), label(details.second, ids.second))
    }

    private fun label(details: SkuDetails?, sku: String?): CharSequence =
        details?.let { "${it.title} ${it.price}" } ?: sku.orEmpty()
}
