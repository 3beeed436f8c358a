/*
 * Groups a current weather reading with minute, hour and day series.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Absent series deserialize as empty lists.
 */
@Serializable
class WeatherForecast(
    val current: CurrentWeatherDataPoint,
    val minutely: List<MinutelyWeatherDataPoint> = emptyList(),
    val hourly: List<HourlyWeatherDataPoint> = emptyList(),
    val daily: List<DailyWeatherDataPoint> = emptyList()
)
