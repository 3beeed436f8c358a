/*
 * Fills an ActionDialog.Builder with a title, a cancel button and a search-hint message; invoke
 * forwards to setupDialog, so the object works as a builder callback.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

// Sets up the dialog for choosing the weather location manually
object DialogSetupFunction : Function1<ActionDialog.Builder, Unit> {
    override fun invoke(builder: ActionDialog.Builder) {
        setupDialog(builder)
    }

    /**
     * Only text resources are set here; no click listener is attached to the negative button.
     */
    fun setupDialog(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.weather_location_title)
        builder.setNegativeButton(R.string.back_cancel)
        builder.setMessage(R.string.weather_location_search_hint)
    }
}
