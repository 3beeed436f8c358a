/*
 * Decides on click whether to offer the pro action or the free one, from the pro flag fixed at
 * construction and the purchase flags read at click time.
 */
package dralalio.launcher.dialog

import android.view.View
import dralalio.launcher.purchase.PurchaseStateStore

internal class PurchaseClickLambda(
    private val isPro: Boolean,
    private val purchaseModel: PurchaseStateStore,
    private val proClick: ((ActionSheetDialog, Boolean) -> Unit)?,
    private val freeClick: ((ActionSheetDialog) -> Unit)?
) :
    (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        // The pro action is offered only when not yet pro and a purchase is available
        if (isPro || !purchaseModel.getPurchaseFlags().enabled) {
            val onFree = freeClick
            if (onFree != null) {
                onFree(dialog)
            }
        } else {
            val onPro = proClick
            if (onPro != null) {
                onPro(dialog, true)
            }
        }
    }
}
