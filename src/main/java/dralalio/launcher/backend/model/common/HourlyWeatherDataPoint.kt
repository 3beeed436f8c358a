/*
 * Maps one hourly weather JSON entry onto typed fields and adds derived values (millisecond
 * timestamp, converted temperatures) that are kept out of serialization.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class HourlyWeatherDataPoint(
	@SerialName(value = "dt")
	val timestamp: Long,
	@SerialName(value = "temp")
	val temperature: Float,
	@SerialName("feels_like")
	val feelsLike: Float,
	@SerialName("pop")
	val precipitationProbability: Float = 0.0F,
	val weather: List<WeatherCondition> = emptyList()
) {
	// timestamp is in seconds
	@Transient
	val timestampMillis = timestamp * 1000
	
	/**
	 * Computed by toFahrenheit on first access only, with no locking (LazyThreadSafetyMode.NONE).
	 */
	@Transient
	val temperatureConverted by lazy(LazyThreadSafetyMode.NONE) { temperature.toFahrenheit() }
	
	@Transient
	private val feelsLikeConverted by lazy(LazyThreadSafetyMode.NONE) { feelsLike.toFahrenheit() }
	
	/**
	 * Null when the "weather" key is absent, because the list then defaults to empty.
	 */
	val currentCondition: WeatherCondition? get() = weather.firstOrNull()
}
