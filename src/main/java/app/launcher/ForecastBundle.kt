package app.launcher

import dralalio.launcher.backend.model.common.DailyWeatherDataPoint
import dralalio.launcher.backend.model.common.HourlyWeatherDataPoint

/** The forecast from [now] to [end] (the start of the day after tomorrow) that the glance's detail lists. */
class ForecastBundle(
    val now: Long,
    val end: Long,
    val minutely: List<FrameMetrics>,
    val hourly: List<HourlyWeatherDataPoint>,
    val daily: List<DailyWeatherDataPoint>
) {
    val timestamp get() = now
}
