package app.launcher

import dralalio.launcher.dialog.ActionDialog
import java.lang.ref.WeakReference

class AutomaticLocationPrompt(
    val owner: LocationSettings,
    val reference: WeakReference<*>,
    val checkPermission: Boolean
) : Function1<ActionDialog.Builder, Unit> {
    override fun invoke(p1: ActionDialog.Builder) {
        this.buildLoadingDialog(p1)
    }

    fun buildLoadingDialog(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.location_fetching_prompt)
        builder.setContent(
            R.drawable.location_not_found,
            DialogLocationLambda(this)
        )
    }
}
