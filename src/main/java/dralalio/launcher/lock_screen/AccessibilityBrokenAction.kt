package dralalio.launcher.lock_screen

import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

/** The lock service is switched on in the settings but the system does not run it: asks to turn it off and on. */
class AccessibilityBrokenAction(private val context: Context) : (ActionDialog.Builder) -> Unit {
    override fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.dialog_accessibility_lock_title)
        builder.setMessage(context.getText(R.string.dialog_accessibility_broken_message))
        builder.setPositiveButton(android.R.string.ok)
    }
}
