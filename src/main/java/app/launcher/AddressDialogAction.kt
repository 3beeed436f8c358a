/*
 * Fills an ActionDialog builder that shows a detected location and offers to keep it fixed. The
 * message is the first address line. It falls back to formatted coordinates when there is no
 * address or that line is null.
 */
package app.launcher

import weather.WeatherManager
import dralalio.launcher.ui.BaseActivity

import android.location.Address
import dralalio.launcher.dialog.ActionDialog
import java.lang.ref.WeakReference

class AddressDialogAction(
    val owner: WeatherManager,
    val address: Address?,
    val coordinates: Coordinates,
    val reference: WeakReference<BaseActivity>
) : Function1<ActionDialog.Builder, Unit> {
    override fun invoke(p1: ActionDialog.Builder) {
        this.buildFixedLocationDialog(p1)
    }

    fun buildFixedLocationDialog(builder: ActionDialog.Builder) {
        var actualAddress: String

        builder.setTitle(R.string.location_fixed_title)
        val localAddress: Address? = this.address
        if (localAddress == null) {
            actualAddress = this.owner.formatCoordinates(this.coordinates)
        } else {
            // Falls back to the coordinates when the address can't be formatted
            actualAddress = localAddress.getAddressLine(0) ?: this.owner.formatCoordinates(this.coordinates)
        }
        builder.setMessage(actualAddress)
        // Both handlers read their fields from this instance: accepting saves the address or
        // coordinates, and cancelling hands the activity reference back to the WeatherManager.
        builder.setPositiveButton(R.string.action_use_fixed_location, AddressClickListener(this))
        builder.setCancelButton(CancelClickHandler(this))
    }
}
