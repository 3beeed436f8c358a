package dralalio.launcher.icon

import dralalio.launcher.icon.IconPackDialogFactory.DialogSetupFunction
import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

/**
 * Click action that applies the pack captured by the enclosing dialog setup to its item.
 */
internal class PreviewDotsApplyLambda(
    private val dialogSetup: DialogSetupFunction,
) : Function2<ActionSheetDialog, View, Unit> {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        // The pack and item come from the setup captured at construction, not from the clicked
        // dialog or view.
        dialogSetup.factory.applyIconSelectionFor(dialogSetup.pack, dialogSetup.item)
    }
}
