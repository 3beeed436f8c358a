package app.launcher

/**
 * Executed when location has been chosen.
 *
 * @param choice callback executed after location has been selected
 * @see LocationChoiceCallback
 */
internal class LocationPermissionCallback(
    private val choice: LocationChoiceCallback
) : Function1<Boolean, Unit> {

    override fun invoke(chosenDynamic: Boolean) {
        val weatherManager = this.choice.owner.weatherManager
        val containerRef = this.choice.owner.locationRef
        // Dynamic location goes through the permission check first; static opens the location
        // dialog directly.
        if (chosenDynamic) {
            weatherManager.checkLocationPermissionAndOpenRequestLocationDialog(containerRef, true)
        } else {
            weatherManager.showLocationDialog(containerRef)
        }
    }
}
