/*
 * Fills the builder for a location-fetching dialog with a title, an image and a content layout
 * whose setup is passed to DialogLocationLambda.
 */
package app.launcher

import weather.WeatherManager
import dralalio.launcher.ui.BaseActivity

import dralalio.launcher.dialog.ActionDialog
import java.lang.ref.WeakReference

class AutomaticLocationPrompt(
    val manager: WeatherManager,
    val dialogRef: WeakReference<BaseActivity>,
    val dynamic: Boolean
) : Function1<ActionDialog.Builder, Unit> {
    override fun invoke(p1: ActionDialog.Builder) {
        this.buildLoadingDialog(p1)
    }

    fun buildLoadingDialog(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.location_fetching_prompt)
        builder.setImageRes(R.drawable.location_not_found)
        // The lambda gets this instance, so it can read manager, dialogRef and dynamic.
        builder.setContentLayout(R.layout.dialog_location_fetch, DialogLocationLambda(this))
    }
}
