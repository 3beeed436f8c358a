/*
 * Fills a purchase sheet with the last billing error: a heading and body chosen by retryability
 * and error code, a retry button and a button that emails the error details. bindContent does
 * nothing when pricing has no last error.
 */
package app.launcher

import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.util.ShareHelper

class PurchaseErrorItem(
    session: BillingSession
) : PurchaseSheet(session) {

    override fun bindContent() {
        val err = pricing.getLastError() ?: return
        val terminal: Boolean = !err.retryable
        // A non-retryable error picks the other heading and also adds a closing paragraph to the
        // body.
        val heading: Int = if (terminal) {
            2131821052
        } else {
            2131821041
        }
        val body = StringBuilder()
        // Code 2 gets its own opening sentence; every other code shares one.
        if (err.code == 2) {
            body.append(activity.getString(2131821047))
        } else {
            body.append(activity.getString(2131821048))
        }
        body.append(' ')
        body.append(activity.getString(2131821044))
        body.append("\n\n")
        body.append(err.message)
        if (terminal) {
            body.append("\n\n")
            body.append(activity.getString(2131821053))
        }

        headerTextView.apply {
            setVisibility(0)
            setText(activity.getString(heading))
        }
        loadingText.apply {
            setVisibility(0)
            setText(body)
        }
        primaryButton.apply {
            setVisibility(0)
            setText(activity.getText(2131821043))
            setOnClickListener { pricing.retryPurchase() }
        }
        secondaryButton.apply {
            setVisibility(0)
            setText(activity.getText(2131821042))
            // Uses the error captured at bind time, so the email reports that error even if a
            // newer one arrives.
            setOnClickListener {
                val subject = activity.getString(2131821045)
                val bodyText = activity.getString(
                    2131821046,
                    err.message,
                    "1.1.3",
                    err.code
                )
                ShareHelper.sendEmail(activity, subject, bodyText, it)
            }
        }
    }
}
