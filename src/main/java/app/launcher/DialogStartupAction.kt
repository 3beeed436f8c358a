/*
 * Callback that ignores the view. Through the dialog's builder, it calls setEnableButton and then
 * passes null to setSecondaryAction.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

object DialogStartupAction : Function2<ActionSheetDialog, View, Unit> {
    fun bindDialog(dialog: ActionSheetDialog, view: View) {
        dialog.builder.setEnableButton().setSecondaryAction(null)
    }

    override fun invoke(p1: ActionSheetDialog, p2: View) {
        bindDialog(p1, p2)
    }
}
