/*
 * Handles cancel on the fixed-location dialog by having the WeatherManager check location services
 * and fetch, passing the weakly held activity.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

class CancelClickHandler(
    private val action: AddressDialogAction
) : Function2<ActionSheetDialog, View, Unit> {
    override fun invoke(p1: ActionSheetDialog, p2: View) {
        this.onCancel(p1, p2)
    }

    fun onCancel(dialog: ActionSheetDialog, view: View) {
        this.action.owner.checkLocationServicesAndFetch(
            this.action.reference
        )
    }
}
