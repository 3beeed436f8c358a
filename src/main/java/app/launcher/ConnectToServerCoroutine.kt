/*
 * Runs one weather refresh with retries and records the outcome on the provider. A result replaces
 * the cached weather, while a null result keeps the old data until it is more than 12 hours old
 * and then clears it. After a null result the next update time is always set an hour ahead; after
 * a success it moves only if it has already passed.
 */
package app.launcher

import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.CoroutineScope

internal class ConnectToServerCoroutine(
    private val weatherProvider: WeatherProvider,
    private val location: Coordinates,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Up to 10 attempts; only server connection errors that allow it are retried
        val newWeatherData = LauncherShortcuts.retryExponentialBackoff(10, 2000L, 600000L, { e: Exception ->
            if (e !is ServerConnectionException) {
                throw e
            }
            e.isRetryable
        }) {
            weatherProvider.calculateNewWeather(location)
        }
        val currentTimeMillis = System.currentTimeMillis()
        if (newWeatherData != null) {
            weatherProvider.setCachedWeather(newWeatherData)
            // Next update in one hour
            if (currentTimeMillis > weatherProvider.nextUpdateTime) {
                weatherProvider.nextUpdateTime = currentTimeMillis + 3600000
            }
        } else {
            val weatherData = weatherProvider.cachedResponse
            // Drop weather data older than 12 hours
            if (weatherData != null && currentTimeMillis > weatherData.timestamp + 43200000) {
                weatherProvider.setCachedWeather(null)
            }
            weatherProvider.nextUpdateTime = currentTimeMillis + 3600000
        }
    }
}
