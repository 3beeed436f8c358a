/*
 * Routes a dialog click by a pro flag fixed at construction: pro users get the pro callback,
 * others get the free one. A null callback for the chosen branch makes the click do nothing.
 */
package dralalio.launcher.dialog

import android.view.View

internal class FreeItemClick(
    private val isPro: Boolean,
    private val proClick: ((ActionSheetDialog, Boolean) -> Unit)?,
    private val freeClick: ((ActionSheetDialog) -> Unit)?
) :
    (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        if (isPro) {
            val onPro = proClick
            if (onPro != null) {
                // The flag passed here is false, while the purchase click passes true when it
                // takes this path.
                onPro(dialog, false)
            }
        } else {
            val onFree = freeClick
            if (onFree != null) {
                onFree(dialog)
            }
        }
    }
}
