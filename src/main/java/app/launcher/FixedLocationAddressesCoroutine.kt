/*
 * Wraps a location text search as a suspending function value; the scope argument goes unused and
 * the nullable list is returned as is.
 */
package app.launcher

import weather.WeatherManager
import android.location.Address

import kotlinx.coroutines.CoroutineScope

// Coroutine: search locations by query string
class FixedLocationAddressesCoroutine(
    private val weatherManager: WeatherManager,
    private val query: String
) : suspend (CoroutineScope) -> List<Address>? {
    override suspend fun invoke(scope: CoroutineScope): List<Address>? {
        return weatherManager.searchLocations(query)
    }
}
