/*
 * Adapts a purchase button's view click handler to the dialog click signature; the dialog argument
 * is ignored.
 */
package dralalio.launcher.dialog

import android.view.View
import dralalio.launcher.purchase.PurchaseStateStore

internal class DismissingClick(private val promoButton: PurchaseStateStore.PurchaseButton) :
    (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        promoButton.onClick.invoke(view)
    }
}
