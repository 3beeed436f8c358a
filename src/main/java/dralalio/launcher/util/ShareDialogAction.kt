/*
 * Fills an ActionDialog builder with a title, a subtitle, a share action and a cancel button. The
 * share action passes the subtitle and the button text to ShareHelper.
 */
package dralalio.launcher.util

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

internal class ShareDialogAction(
    private val usageDumpTask: ShowUsageDumpContinuation,
    private val buttonText: String,
    private val subtitle: String
) : (ActionDialog.Builder) -> Unit {
    override fun invoke(builder: ActionDialog.Builder) {
        builder.title(buttonText)
        builder.subtitle(subtitle)
        builder.action(R.string.action_share) { _, _ ->
            val context = usageDumpTask.launcher.context
            ShareHelper.shareText(context, subtitle, buttonText, buttonText)
        }
        builder.cancelButton()
    }
}
