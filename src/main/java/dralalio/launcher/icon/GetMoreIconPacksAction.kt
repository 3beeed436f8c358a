/*
 * Configures a dialog builder: one button opens the store's search for icon packs in a new task
 * and closes the dialog, and a cancel button sits beside it.
 */
package dralalio.launcher.icon

import android.content.Intent
import android.net.Uri
import app.launcher.ActivityStarter
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

/** The dialog that leads to the Play Store's search for icon packs. */
object GetMoreIconPacksAction : (ActionDialog.Builder) -> Unit {
    override fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.action_more)
        // The same string serves as both the title and this button's label.
        builder.setPositiveButton(R.string.action_more) { view ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=icon%20pack&c=apps"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ActivityStarter.startActivity(view.context, intent, null)
            dismiss()
        }
        builder.setCancelButton()
    }
}
