/*
 * Opens a fixed help article in a custom tab, through the session's UI connection, whenever the
 * attached view is clicked.
 */
package dralalio.launcher.purchase.ui

import android.view.View
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.util.LinkOpener

internal class HelpLinkClickListener(
  private val session: BillingSession,
) : View.OnClickListener {
  override fun onClick(view: View) {
    LinkOpener.openCustomTab(
      session.uiConnection,
      "https://help.launcher.example/article/40-pro-features",
    )
  }
}
