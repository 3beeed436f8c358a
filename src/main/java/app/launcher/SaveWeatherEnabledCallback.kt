package app.launcher

import dralalio.launcher.dialog.ActionSheetDialog

/**
 * Saves the passed weather enabled value to the preferences. If weather is enabled and
 * [WeatherManager.isLocationServicesEnabled] is false, shows the location dialog.
 *
 * @param owner builder of the weather dialog, holding the weather manager
 */
internal class SaveWeatherEnabledCallback(
    private val owner: WeatherSettings.HelpTextBuilder
) : Function2<ActionSheetDialog, Boolean, Unit> {

    override fun invoke(dialog: ActionSheetDialog, weatherEnabled: Boolean) {
        val weatherManager = owner.settings
        val editor = weatherManager.preferences.edit()
        editor.putBoolean("dralalio.launcher.key.WEATHER_ENABLED", weatherEnabled)
        // apply() writes asynchronously; the check below does not wait for it.
        editor.apply()
        // Fetching is skipped when weather is disabled or a location is already saved.
        if (weatherEnabled && !weatherManager.hasSavedLocation()) {
            weatherManager.fetchLocationWithActivity()
        }
    }
}
