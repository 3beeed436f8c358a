/*
 * Runs as a suspend block that shows the purchase model's active billing period in a text view,
 * picking a string resource for each known period.
 */
package dralalio.launcher.purchase.ui

import dralalio.launcher.savesystem.AppEnvironment
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.BillingPeriod
import kotlinx.coroutines.CoroutineScope

internal class PlanLabelCoroutine(
  private val planLabelView: TextView,
  private val appEnvironment: ProUnlockedBackground,
  private val session: BillingSession,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Zero marks the unmatched case because no valid resource id is 0; a period other than monthly
    // or yearly yields 0 and skips setText.
    val labelResId =
      when (appEnvironment.purchaseModel.getActivePurchasePeriod()) {
        BillingPeriod.MONTHLY -> R.string.plan_display_period_monthly
        BillingPeriod.YEARLY -> R.string.plan_display_period_yearly
        else -> 0
      }
    // Leave the label untouched when no active period is known
    if (labelResId != 0) {
      planLabelView.setText(labelResId)
    }
  }
}
