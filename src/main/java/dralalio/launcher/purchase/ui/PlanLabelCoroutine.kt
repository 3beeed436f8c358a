package dralalio.launcher.purchase.ui

import dralalio.launcher.savesystem.AppEnvironment
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchasePeriod
import kotlinx.coroutines.CoroutineScope

internal class PlanLabelCoroutine(
  private val planLabelView: TextView,
  private val appEnvironment: AppEnvironment,
  private val session: BillingSession,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val labelResId =
      when (appEnvironment.purchaseModel.getActivePurchasePeriod()) {
        PurchasePeriod.MONTHLY -> R.string.plan_display_period_monthly
        PurchasePeriod.YEARLY -> R.string.plan_display_period_yearly
        else -> 0
      }
    // Leave the label untouched when no active period is known
    if (labelResId != 0) {
      planLabelView.setText(labelResId)
    }
  }
}
