/*
 * Runs a one-tap purchase on the model's app scope. It looks up one highlighted SKU, starts a
 * purchase for the first product found, and then opens the Pro screen tagged with the entry point.
 */
package dralalio.launcher.purchase

import android.view.View
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class QuickPurchaseFlowLambda(
        private val model: PurchaseStateStore,
        private val activityRef: WeakReference<View>,
        private val entryPoint: PurchaseEntryPoint
) : (WeakReference<BaseActivity>) -> Unit {
    override fun invoke(activityRef: WeakReference<BaseActivity>) {
        model.app.launch {
            try {
                val promo = model.currentPromo
                // Uses the current promo's highlighted SKU when the promo and its skus exist, and
                // otherwise the default promoSkus one, so the list always holds exactly one id.
                val ids = listOf(promo?.skus?.highlighted ?: model.promoSkus.highlighted)
                val products = model.querySkuDetails(ids, true)
                // Reads the invoke parameter, which shadows the View field. If that activity is
                // gone, this ends the coroutine before openPro runs.
                val activity = activityRef.get() ?: return@launch
                // Buys only the first product. An empty result skips the purchase but still
                // reaches openPro.
                if (products.isNotEmpty()) model.startPurchase(
                        activity,
                        products.first()
                )
            } catch (e: BRException) {
                // Fall through to the Pro screen
            }
            // Shown afterwards in every case except a vanished activity
            model.openPro(this@QuickPurchaseFlowLambda.activityRef.get(), entryPoint)
        }
    }

}
