package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog

/**
 * Builds the selection dialog that chooses between dynamic location (only offered when
 * Google Play services are available) and static location.
 *
 * This callback is created by [OpenLocationChooserCoroutine].
 *
 * @param owner an owner of the callback retrieved from where it is executed
 * @param servicesEnabled indicates whether the dynamic location option is offered
 * @see OpenLocationChooserCoroutine
 * @see LocationPermissionCallback
 */
internal class LocationChoiceCallback(
    val owner: OpenLocationChooserCoroutine,
    private val servicesEnabled: Boolean
) : Function1<SelectionDialog<Boolean>.Builder, Unit> {

    override fun invoke(builder: SelectionDialog<Boolean>.Builder) {
        val weatherManager = owner.weatherManager
        builder.setTitle(R.string.open_location_picker_dialog_title)
        builder.addHeader(R.string.open_location_picker_dialog_subtitle)
        // Without Play services the dynamic option is never added, so static is the only choice.
        if (servicesEnabled) {
            builder.addRadioButton(
                    true,
                    R.string.open_location_picker_dialog_dynamic)
        }
        builder.addRadioButton(
                false,
                R.string.open_location_picker_dialog_static)
        // The stored mode is preselected only when a location has been saved before.
        if (weatherManager.savedLocation != null) {
            builder.updateSelection(
                    weatherManager.isLocationDynamic)
        }
        // Passing this lets the result callback reach the owner's manager and activity reference.
        builder.onSingleSelectionComplete(dismissOnSelect = true, callback = LocationPermissionCallback(this))
    }
}
