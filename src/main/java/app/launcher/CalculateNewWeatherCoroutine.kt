package app.launcher

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class CalculateNewWeatherCoroutine(
    private val weatherProvider: WeatherProvider,
    private val location: AtomicReference<GeoLocation?>,
    private val language: AtomicReference<String?>,
) : suspend (CoroutineScope) -> WeatherData? {
    override suspend fun invoke(scope: CoroutineScope): WeatherData? {
        val authToken = weatherProvider.app.serverClient.authToken
        if (authToken != null) {
            val builder = Request.Builder()
            builder.url(
                "https://weather-api.example/api/weather2?lat=" + location.get()!!.latitude +
                    "&long=" + location.get()!!.longitude + "&lang=" + language.get()
            )
            builder.header("Authorization", "Bearer $authToken")
            val request = builder.build()
            return weatherProvider.app.serverClient.executeRequest(request) { body: String ->
                val weatherData = weatherProvider.parseWeatherData(body, System.currentTimeMillis())
                // Only a response that parses is kept as the latest raw data
                if (weatherData != null) {
                    weatherProvider.saveWeatherJson(body)
                }
                weatherData
            }
        }
        return null
    }
}
