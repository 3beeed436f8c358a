/*
 * Prepares an ActionDialog.Builder for the changelog dialog. It sets the title and message, passes
 * DialogStartupAction as the onClick callback, and then calls removeSheetViews on the builder.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

object DialogSetupAction : Function1<ActionDialog.Builder, Unit> {
    fun configure(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.launcher_changelog_dialog_title)
        builder.configureBuilder(R.string.launcher_changelog_dialog_message, onClick = DialogStartupAction)
        builder.removeSheetViews()
    }

    override fun invoke(builder: ActionDialog.Builder) {
        configure(builder)
    }
}
