package app.launcher

import kotlinx.coroutines.CoroutineScope

// Coroutine: search locations by query string
class FixedLocationAddressesCoroutine(
    private val weatherManager: WeatherManager,
    private val query: String
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return weatherManager.searchLocations(query)
    }
}
