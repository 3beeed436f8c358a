/*
 * Dialog button action that only dismisses the action sheet it was tapped in.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

internal object DismissDialogAction: Function2<ActionSheetDialog, View, Unit> {
    override fun invoke(dialog: ActionSheetDialog, view: View) = dialog.dismiss()
}
