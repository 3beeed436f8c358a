/*
 * Builds an authorized weather request from the shared location and language, parses the response
 * body and returns the parsed weather, or null. Both values are read from atomic references at
 * call time, so changes made elsewhere between runs apply to the next request.
 */
package app.launcher

import okhttp3.Request
import weather.CachedWeather

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class CalculateNewWeatherCoroutine(
    private val weatherProvider: WeatherProvider,
    private val location: AtomicReference<Coordinates?>,
    private val language: AtomicReference<String?>,
) : suspend (CoroutineScope) -> CachedWeather? {
    override suspend fun invoke(scope: CoroutineScope): CachedWeather? {
        val authToken = weatherProvider.core.purchaseManager.authToken
        // With no auth token no request is sent and the result is null.
        if (authToken != null) {
            val builder = Request.Builder()
            builder.url(
                "https://weather-api.example/api/weather2?lat=" + location.get()!!.latitude +
                    "&long=" + location.get()!!.longitude + "&lang=" + language.get()
            )
            builder.header("Authorization", "Bearer $authToken")
            val request = builder.build()
            // Parsing stamps the data with the current time, and that parsed value is what the
            // handler gives back.
            return weatherProvider.core.purchaseManager.executeRequest(request) { body: String ->
                val weatherData = weatherProvider.parseWeather(body, System.currentTimeMillis())
                // Only a response that parses is kept as the latest raw data
                if (weatherData != null) {
                    weatherProvider.writeCache(body)
                }
                weatherData
            }
        }
        return null
    }
}
