/*
 * Handles the accept button of the fixed-location dialog that AddressDialogAction builds: a known
 * address goes to the WeatherManager, otherwise the raw coordinates are saved.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

class AddressClickListener(
    private val action: AddressDialogAction
) : Function2<ActionSheetDialog, View, Unit> {
    override fun invoke(p1: ActionSheetDialog, p2: View) {
        this.onClick(p1, p2)
    }

    fun onClick(dialog: ActionSheetDialog, view: View) {
        val addr = this.action.address
        if (addr != null) {
            this.action.owner.onAddressResolved(addr)
        } else {
            // Coordinates are converted to Double before saving.
            this.action.owner.saveLocation(
                this.action.coordinates.latitude.toDouble(),
                this.action.coordinates.longitude.toDouble(),
                null
            )
        }
    }
}
