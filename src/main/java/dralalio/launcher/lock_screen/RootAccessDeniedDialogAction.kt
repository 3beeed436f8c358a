package dralalio.launcher.lock_screen

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

/** Locking through the root shell failed: the device gave no root access. */
class RootAccessDeniedDialogAction : (ActionDialog.Builder) -> Unit {
    override fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.lock_screen_action)
        builder.setMessage(R.string.dialog_root_denied_message)
        builder.setPositiveButton(android.R.string.ok)
    }

    companion object {
        val instance = RootAccessDeniedDialogAction()
    }
}
