/*
 * Wraps a forecast with its timestamp and provider name for serialization.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class WeatherResponse(
    val timestamp: Long,
    val provider: String,
    val forecast: WeatherForecast
)
