package app.launcher

import dralalio.launcher.dialog.ActionSheetDialog

/**
 * Executed with the action sheet dialog; passes the flag 1024 to the host's state flags.
 *
 * @param owner builder of the weather dialog, holding the weather manager
 */
internal class DialogFlagsCallback(private val owner: WeatherSettings.HelpTextBuilder) : Function1<ActionSheetDialog, Unit> {

    override fun invoke(dialog: ActionSheetDialog) {
        // The dialog argument is ignored; flag 1024 goes to the host's billing flow.
        owner.settings.host.billingFlow.addFlag(1024L)
    }
}
