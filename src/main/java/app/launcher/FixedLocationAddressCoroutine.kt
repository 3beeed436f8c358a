/*
 * Wraps one reverse-geocoding request as a suspending function value; the CoroutineScope argument
 * goes unused.
 */
package app.launcher

import weather.WeatherManager
import android.location.Address

import kotlinx.coroutines.CoroutineScope

// Coroutine: reverse geocode a location to find its address
class FixedLocationAddressCoroutine(
    private val weatherManager: WeatherManager,
    private val location: Coordinates
) : suspend (CoroutineScope) -> Address? {
    override suspend fun invoke(scope: CoroutineScope): Address? {
        return weatherManager.geocodeLocation(location.latitude.toDouble(), location.longitude.toDouble())
    }
}
