package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Missing sunrise, sunset, pop and weather fields decode to their defaults, while dt and temp are
 * required.
 */
@Serializable
data class DailyWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    val sunrise: Long = 0,
    val sunset: Long = 0,
    @SerialName("temp") val metricTemperatures: DailyTemperatures,
    @SerialName("pop") val precipitation: Float = 0f,
    val weather: List<WeatherCondition> = emptyList()
) {
    // timestamp is in seconds
    @Transient
    val timestampMillis = timestamp * 1000

    /**
     * Built anew on each read by passing both the metric min and max through toFahrenheit.
     */
    val imperialTemperatures: DailyTemperatures
        get() = DailyTemperatures(metricTemperatures.min.toFahrenheit(), metricTemperatures.max.toFahrenheit())

    /**
     * Null when the weather list is empty, which is its default.
     */
    val currentCondition: WeatherCondition? get() = weather.firstOrNull()
}

@Serializable
data class DailyTemperatures(val min: Float, val max: Float)

/**
 * A missing feels_like takes the temperature's value.
 */
@Serializable
data class CurrentWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    @SerialName("temp") val temperature: Float,
    @SerialName("feels_like") val feelsLike: Float = temperature,
    val weather: List<WeatherCondition> = emptyList()
) {
    /**
     * The caller supplies the precipitation chance, which a current reading lacks, and the other
     * fields carry over as they are.
     */
    fun toHourlyPoint(precipitationProbability: Float) =
        HourlyWeatherDataPoint(timestamp, temperature, feelsLike, precipitationProbability, weather)
}
