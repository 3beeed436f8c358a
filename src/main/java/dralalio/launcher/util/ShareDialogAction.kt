package dralalio.launcher.util

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog

internal class ShareDialogAction(
    private val usageDumpTask: ShowUsageDumpContinuation,
    private val buttonText: String,
    private val subtitle: String
) : (ActionSheetDialog.Builder) -> Unit {
    override fun invoke(builder: ActionSheetDialog.Builder) {
        builder.title(buttonText)
        builder.subtitle(subtitle)
        builder.action(R.string.action_share) { _, _ ->
            val context = usageDumpTask.component.context
            ShareHelper.shareText(context, subtitle, buttonText, buttonText)
        }
        builder.cancelButton()
    }
}
