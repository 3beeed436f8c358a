package dralalio.launcher.dialog

import android.view.View
import dralalio.launcher.purchase.PurchaseStateStore

private class DismissingClick(private val promoButton: PurchaseStateStore.PromoButton) :
    (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        promoButton.getOnClick().invoke(view)
    }
}
