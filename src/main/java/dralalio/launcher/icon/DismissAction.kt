package dralalio.launcher.icon

import dralalio.launcher.icon.IconPackDialogFactory.DialogSetupFunction
import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

/**
 * Click action that shows the icon pack dialog again through the owning factory.
 */
internal class DismissAction(
    private val dialogSetup: DialogSetupFunction,
) : Function2<ActionSheetDialog, View, Unit> {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        // Both parameters are ignored; this only reopens the icon pack dialog through the factory.
        dialogSetup.factory.openIconPackDialog()
    }
}
