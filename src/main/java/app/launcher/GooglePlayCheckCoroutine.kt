package app.launcher

import weather.WeatherManager

import dralalio.launcher.util.LauncherShortcuts

/**
 * Checks whether Google play services are available.
 *
 * @param weatherManager reference to the weather manager
 */
internal class GooglePlayCheckCoroutine(private val weatherManager: WeatherManager) {

    /**
     * Reads only the manager's context; the caller runs this on Dispatchers.IO.
     */
    suspend fun run(): Boolean {
        val context = weatherManager.context
        return LauncherShortcuts.isGooglePlayServicesAvailable(context)
    }
}
