package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog
import kotlinx.coroutines.launch

internal class DeniedDialogHandler(
    val outer: PermissionRationaleLambda
) : Function2<ActionSheetDialog, View, Unit> {
    override fun invoke(dialog: ActionSheetDialog, view: View) = launchCoroutine(dialog, view)
    fun launchCoroutine(dialog: ActionSheetDialog, view: View) {
        // Runs in the dialog's scope, so cancelling that scope also skips the dismiss below.
        dialog.coroutineScope.launch {
            // Asks again; if the permission is still denied for good, the user is sent to the app settings
            if (outer.manager.requestPermission(outer.permission) == PermissionState.DENIED_FOREVER) {
                outer.manager.launchAppSettings()
            }
            // Runs after the request returns, whatever its result, so the dialog always closes.
            dialog.dismiss()
        }
    }
}
