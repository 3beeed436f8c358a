package app.launcher

import android.view.View
import dralalio.launcher.purchase.BillingSession

/**
 * An info preference that shows its [headerTextView] and passes clicks on it to [clickTarget].
 */
class ClickableInfoPreference(context: BillingSession) : BaseInfoPreference(context) {
    override val isSelectable: Boolean = true
    override var isClickable: Boolean = false
    override var isDismissible: Boolean = false

    override fun bindText(main: CharSequence?, sub: CharSequence?, accent: CharSequence?) {
        super.bindText(main, sub, accent)
        headerTextView.run {
            visibility = View.VISIBLE
            text = main
            // The listener is set again on every bind, so it replaces the old one instead of
            // stacking, and it always forwards to clickTarget.
            setOnClickListener { clickTarget.handleClick() }
        }
    }

}
