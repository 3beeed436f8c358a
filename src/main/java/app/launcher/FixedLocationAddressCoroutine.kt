package app.launcher

import kotlinx.coroutines.CoroutineScope

// Coroutine: reverse geocode a location to find its address
class FixedLocationAddressCoroutine(
    private val weatherManager: WeatherManager,
    private val location: Location
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return weatherManager.reverseGeocode(location.latitude, location.longitude)
    }
}
