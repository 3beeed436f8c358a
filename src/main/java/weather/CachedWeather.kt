/*
 * Wraps one WeatherForecast and turns it into time-sliced display data. The init block merges the
 * current observation with the hourly points into one time-sorted list, and findBracketingHours
 * plus interpolate derive a blended hourly point for any moment within range. buildSlots splits
 * the next half hour of minutely precipitation into wet and dry segments with
 * splitPrecipitationSegments, then turns each into a FrameMetrics through segmentToCachedSegment;
 * it falls back to the interpolated hour when no segment comes out. currentConditions and
 * buildSummary are the entry points, and the mutable apparent flag chooses temperature or
 * temperatureConverted in every slot built afterwards.
 */
package weather

import app.launcher.FrameMetrics
import app.launcher.CurrentConditions
import app.launcher.ForecastBundle
import app.launcher.clearTime
import app.launcher.PrecipitationChangeEvent
import dralalio.launcher.backend.model.common.DailyWeatherDataPoint
import dralalio.launcher.backend.model.common.HourlyWeatherDataPoint
import dralalio.launcher.backend.model.common.MinutelyWeatherDataPoint
import dralalio.launcher.backend.model.common.WeatherForecast
import dralalio.launcher.util.InterpolationUtil
import java.util.Calendar
import java.util.Collections
import kotlin.math.round

/**
 * The JvmName on the timestamp getter keeps it from clashing on the JVM with the explicit
 * getTimestamp() at the end of the class, which would otherwise share the generated getter's
 * signature.
 */
class CachedWeather(
    private val forecast: WeatherForecast,
    @get:JvmName("timestampValue")
    val timestamp: Long,
    apparent: Boolean
) {
    /**
     * Mutable copy of the constructor flag, changed only by setApparent and read each time a slot
     * is built, so results depend on its value at call time.
     */
    private var apparent = apparent;
    /**
     * The current observation plus every forecast hourly point, kept ascending by timestampMillis.
     */
    private val hourly: ArrayList<HourlyWeatherDataPoint>

    companion object {

        // Linear blend of two hourly points at now; a missing side yields the other side
        // unchanged. Example: a at 10:00 with 10°, b at 11:00 with 14°, now 10:15 gives a fraction
        // of 0.25 and 11°.
        private fun interpolate(a: HourlyWeatherDataPoint?, b: HourlyWeatherDataPoint?, now: Long): HourlyWeatherDataPoint? {
            if (a == null) return b
            if (b == null) return a
            val t1 = a.timestampMillis
            val t2 = b.timestampMillis

            // Edge cases
            if (t1 == t2) return b
            // Both requires throw IllegalArgumentException; findBracketingHours only pairs prev at
            // or before the time with curr after it, so its callers satisfy them.
            require(t1 < t2) { "$t1 > $t2" }
            require(!(t1 > now || t2 < now)) { "now ($now) not in between $t1 and $t2" }

            val fraction = InterpolationUtil.inverseLerpLong(t1, t2, now)

            val temp = a.temperature + (b.temperature - a.temperature) * fraction
            val feelsLike = a.feelsLike + (b.feelsLike - a.feelsLike) * fraction

            // The condition is not blended: below the halfway point a's condition is kept, from
            // 0.5 onward b's, which computeSlotTime mirrors with its midpoint.
            val cond = if (fraction < 0.5f) a.currentCondition else b.currentCondition
            val conditions =
                if (cond == null) emptyList()
                else listOf(cond)

            val precip = a.precipitationProbability +
                    (b.precipitationProbability - a.precipitationProbability) * fraction

            return HourlyWeatherDataPoint(
                now / 1000,
                temp,
                feelsLike,
                precip,
                conditions
            )
        }
    }

    init {
        // One extra slot for the current observation, whose precipitation probability is borrowed
        // from the first hourly entry, or 0 when there are no hourly entries.
        hourly = ArrayList(forecast.hourly.size + 1)
        hourly.add(
            forecast.current.toHourlyPoint(
                forecast.hourly.firstOrNull()?.precipitationProbability ?: 0f
            )
        )

        hourly.addAll(forecast.hourly)

        // Sorting is required because findBracketingHours returns at the first point later than
        // the requested time.
        if (hourly.size > 1) { hourly.sortWith(compareBy { it.timestampMillis }) }
    }

    private fun findBracketingHours(timeMillis: Long):
            Pair<HourlyWeatherDataPoint?, HourlyWeatherDataPoint?> {

        // No bracket more than 12 h after the current observation (its timestamp is multiplied by
        // 1000 to compare in millis) or more than 1 h after the last hourly point.
        if (timeMillis > forecast.current.timestamp * 1000 + 12 * 60 * 60 * 1000L ||
            hourly.isEmpty() ||
            timeMillis > hourly.last().timestampMillis + 60 * 60 * 1000L
        ) return Pair(null, null)

        var prev: HourlyWeatherDataPoint? = null

        // Example with points at 10:00 and 11:00: 10:30 yields (10:00, 11:00); 9:30 yields (null,
        // 10:00); 11:20 leaves the loop and yields (null, 11:00).
        for (curr in hourly) {
            if (curr.timestampMillis > timeMillis) return Pair(prev, curr)
            prev = curr
        }
        return Pair(null, hourly.last())
    }

    private fun buildSlots(now: Long, currentOnly: Boolean): List<FrameMetrics> {
        // Slots cover the half hour from now; this end also bounds the fallback slot and the last
        // segment.
        val halfHourAhead = now + 30 * 60 * 1000
        if (hourly.isEmpty()) return emptyList()

        // Minutely points are sorted first because splitPrecipitationSegments skips and breaks on
        // the assumption of ascending times.
        val currentForecast =
            splitPrecipitationSegments(
                forecast.minutely.sortedWith(compareBy { it.timestampMillis }),
                now, halfHourAhead, currentOnly
            )

        // No minutely segments, fall back to the hourly forecast
        if (currentForecast.isEmpty()) {
            // Fallback is a single dry slot with probability 0 spanning the half hour; it is empty
            // when no hour can be interpolated or the hour has no condition.
            val currentHour = hourlyAt(now) ?: return emptyList()
            val currentHourWICode = currentHour.currentCondition ?: return emptyList()

            return Collections.singletonList(
                FrameMetrics(
                    WeatherManager.getWeatherIcon(currentHourWICode),
                    if (apparent) currentHour.temperature
                    else currentHour.temperatureConverted,
                    0f, false, now, halfHourAhead
                )
            )
        }

        // Segments that cannot be converted are skipped; with currentOnly the loop stops at the
        // first one that converts.
        val result = ArrayList<FrameMetrics>(if (currentOnly) 1 else currentForecast.size)
        for (segment in currentForecast) {
            val converted = segmentToCachedSegment(segment)
            if (converted == null) continue
            result.add(converted)
            if (currentOnly) break
        }
        return result
    }

    // Returns the time at which the slot's icon or rounded temperature is expected to change
    private fun computeSlotTime(now: Long, slot: FrameMetrics): Long {
        require(slot.startTime == now && slot.endTime > now)

        val brackets = findBracketingHours(now)
        // Long.MAX_VALUE stands for no expected change when no later hour exists.
        val next: HourlyWeatherDataPoint = brackets.second ?: return Long.MAX_VALUE

        var slotEnd = minOf(slot.endTime, next.timestampMillis)
        val slotIcon = slot.count
        val currentWI = next.currentCondition

        // Icon differs from the next hour's condition
        if (currentWI == null || slotIcon != WeatherManager.getWeatherIcon(currentWI)) {
            val previous: HourlyWeatherDataPoint? = brackets.first

            if (previous != null) {
                // The icon flips where interpolate switches conditions, halfway between the
                // bracketing hours, but only if that point is still ahead.
                val midPoint = (previous.timestampMillis + next.timestampMillis) / 2L

                if (midPoint > now) slotEnd = minOf(midPoint, slotEnd)
            }
        }

        // Interpolate with temperature bracket
        val slotTemp = slot.speed
        val newTemp = if (apparent) next.temperature else next.temperatureConverted

        // Projects when the rounded temperature changes. Example: slot 20.2°, next hour 22° an
        // hour away: the target 20.5 sits (20.5−20.2)/(22−20.2)≈0.167 of the way, about 10 minutes
        // after the start. Falling temperatures aim at −0.501 so the target lies just past the
        // half mark.
        if (round(slotTemp) != round(newTemp)) {
            val bracketedTemp =
                round(slotTemp) + (if (slotTemp > newTemp) -0.501f else 0.5f)
            val fraction = InterpolationUtil.inverseLerp(slotTemp, newTemp, bracketedTemp)

            slotEnd = minOf((slot.startTime + (next.timestampMillis - slot.startTime) * fraction).toLong(), slotEnd)
        }
        return slotEnd
    }

    // Get a list of weather segments with their corresponding timestamps
    private fun splitPrecipitationSegments(
        newForecast: Collection<MinutelyWeatherDataPoint>,
        minStartTime: Long,
        maxEndTime: Long,
        currentOnly: Boolean
    ): List<PrecipitationChangeEvent> {
        // Debounced split: a change in wet/dry state (threshold 0.1) is remembered in segmentEnd
        // and only committed once a point at least 3 minutes later still disagrees with last; a
        // point agreeing with last before then drops the candidate.
        if (newForecast.isEmpty()) return emptyList()
        val dPoints = ArrayList<PrecipitationChangeEvent>(3)

        var last: Boolean? = null
        var segmentStart = minStartTime
        var segmentEnd = minStartTime
        var segmentPower = 0.0f

        for (point in newForecast) {
            // Points at or before minStartTime are skipped and points after maxEndTime end the
            // scan.
            if (point.timestampMillis <= minStartTime) {
                continue
            }

            if (point.timestampMillis > maxEndTime) {
                break
            }

            val time = point.timestampMillis
            val hasPrecipitation = point.precipitation > 0.1f

            // segmentPower is the running maximum since the last wet segment closed, including
            // points after a pending change.
            segmentPower = maxOf(segmentPower, point.precipitation)
            if (last == null) {
                last = hasPrecipitation
            }

            if (last != hasPrecipitation) {
                if (segmentEnd > segmentStart) {
                    if (time >= segmentEnd + 3 * 60 * 1000) {
                        // Power is stored only when the segment being closed was wet. Example: dry
                        // until now+10 min, wet after: at now+13 the dry segment [now, now+10) is
                        // added and the next starts at now+10.
                        dPoints.add(
                            PrecipitationChangeEvent(
                                segmentStart, segmentEnd,
                                if (!hasPrecipitation) segmentPower else 0f
                            )
                        )
                        if (currentOnly) return dPoints

                        if (!hasPrecipitation) segmentPower = 0.0f
                        last = hasPrecipitation
                        segmentStart = segmentEnd
                    } else {
                        continue
                    }
                } else {
                    segmentEnd = time
                }
            } else if (segmentEnd > segmentStart) {
                segmentEnd = segmentStart
            }
        }

        // The open segment always runs to maxEndTime; if no point fell in the window last stays
        // null and one zero-power segment covers it all.
        dPoints.add(
            PrecipitationChangeEvent(
                segmentStart, maxEndTime,
                if (last == true) segmentPower else 0.0f
            )
        )

        return dPoints
    }

    /**
     * Null when findBracketingHours finds no hour near the time.
     */
    private fun hourlyAt(timeMillis: Long): HourlyWeatherDataPoint? {
        val brackets = findBracketingHours(timeMillis)
        return interpolate(brackets.first, brackets.second, timeMillis)
    }

    private fun segmentToCachedSegment(segment: PrecipitationChangeEvent):
            FrameMetrics? {

        val hourlyInfo = hourlyAt(segment.startMillis) ?: return null
        val hourlyWI = hourlyInfo.currentCondition ?: return null

        val type = WeatherManager.getPrecipitationType(hourlyWI)
        val iconCode: Int

        // Hourly condition disagrees with the minutely precipitation
        if ((type != PrecipitationType.NONE) != segment.hasPrecipitation) {
            iconCode =
                if (segment.hasPrecipitation) {
                    // Search hourly from 1 hr before the segment to 4 hrs after it
                    var secondHalf =
                        PrecipitationType.NONE

                    // For a wet segment with a dry hourly condition, the type comes from the first
                    // precipitating hour from 1 h before the segment to 4 h after it, then from
                    // the daily forecast, then from the interpolated temperature.
                    val errorMargin =
                        LongRange(
                            segment.startMillis - 60 * 60 * 1000,
                            segment.endMillis + 4 * 60 * 60 * 1000
                        )

                    for (hour in hourly) {
                        if (!errorMargin.contains(hour.timestampMillis)) continue

                        val condition = hour.currentCondition ?: continue

                        val currentPrecipitationType =
                            WeatherManager.getPrecipitationType(condition)

                        if (currentPrecipitationType == PrecipitationType.NONE) continue

                        secondHalf = currentPrecipitationType
                        break
                    }

                    // Maybe hourly is lying. Now look at the daily forecast
                    if (secondHalf == PrecipitationType.NONE) {
                        var best: DailyWeatherDataPoint? = null

                        for (day in forecast.daily) {
                            val delta = segment.startMillis - day.timestampMillis
                            // Later in the day, or within 24 hr
                            if (delta in 0..86400000) {
                                best = day
                                break
                            }
                        }

                        // Use the daily condition
                        val daily = best?.currentCondition

                        daily?.let { secondHalf = WeatherManager.getPrecipitationType(it) }
                    }

                    // One more try, use the temperature
                    if (secondHalf == PrecipitationType.NONE)
                        secondHalf =
                            WeatherManager.getPrecipitationTypeForTemperature(hourlyInfo.temperature)
                    // The require throws if even the temperature lookup returns NONE.
                    require(secondHalf != PrecipitationType.NONE)

                    WeatherManager.getPrecipitationIcon(
                        secondHalf,
                        0.0f
                    )
                } else {
                    WeatherManager.getPrecipitationIcon(
                        PrecipitationType.NONE,
                        0.0f
                    )
                }
        } else {
            iconCode =
                WeatherManager.getWeatherIcon(hourlyWI)
        }
        val temperature =
            if (apparent) hourlyInfo.temperature else hourlyInfo.temperatureConverted

        // Wet segments show a probability of at least 0.5, dry ones at most 0.5.
        val finalProbability =
            if (segment.hasPrecipitation) {
                // Precipitation, so highlight with at least 50% probability
                maxOf(hourlyInfo.precipitationProbability, 0.5f)
            } else {
                // No precipitation, so don't highlight
                minOf(hourlyInfo.precipitationProbability, 0.50f)
            }

        return FrameMetrics(
            iconCode, temperature, finalProbability, segment.hasPrecipitation,
            segment.startMillis, segment.endMillis
        )
    }

    /**
     * Returns all hours in the range (tStart, tEnd) (start exclusive, end exclusive).
     * @param tStartMillis Unix time in millis
     * @param tEndMillis Unix time in millis
     */
    fun getHourlyInRange(tStartMillis: Long, tEndMillis: Long): List<HourlyWeatherDataPoint> {
        // Reads forecast.hourly directly, so the merged current observation is never included and
        // the forecast's order is kept; the +1 makes the start exclusive.
        val result = mutableListOf<HourlyWeatherDataPoint>()
        for (hour in forecast.hourly) {
            val ts = hour.timestampMillis
            if(ts >= tStartMillis + 1 && ts < tEndMillis) { result.add(hour) }
        }
        return result
    }

    /**
     * Builds only the first slot, then reports when it is expected to change, its formatted
     * temperature and its icon (slot.count).
     */
    fun currentConditions(now: Long): CurrentConditions? {
        val currentForecast = buildSlots(now, true)
        if (currentForecast.isEmpty()) return null
        val first = currentForecast.first()

        return CurrentConditions(
            computeSlotTime(now, first), WeatherManager.formatTemperature(first.speed), first.count
        )
    }

    fun setApparent(value: Boolean) { apparent = value }

    fun dailyForecast(now: Long): List<DailyWeatherDataPoint> {
        // Midnight of now's day in the default time zone marks today's start; the list is empty
        // unless the first remaining day begins before tomorrow's midnight.
        val cal = Calendar.getInstance()
        cal.timeInMillis = now
        cal.clearTime()
        val todayStart = cal.timeInMillis

        val expiryTime = todayStart + 24 * 60 * 60 * 1000

        val dailyList = forecast.daily
            .filter { it.timestampMillis >= todayStart }
            .take(8)

        val firstDp = dailyList.firstOrNull()
        return if (firstDp == null || firstDp.timestampMillis >= expiryTime) emptyList() else dailyList
    }

    fun isMixedPrecipitation(): Boolean {
        val minutely = forecast.minutely
        if (minutely.isEmpty()) return false

        // Mixed when 10% to 90% of minutely points reach 0.1; example: 30 of 60 gives 0.5 and
        // true, 3 of 60 gives 0.05 and false.
        val precipitatingCount = minutely.count { it.precipitation >= 0.1f }
        val ratio = precipitatingCount.toDouble() / minutely.size

        return ratio in 0.1..0.9
    }

    fun buildSummary(now: Long): ForecastBundle {
        // The cutoff is two days ahead of the device clock from Calendar.getInstance, at midnight,
        // not of now.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, 2)
        cal.clearTime()
        val startOfDayAfterTomorrow = cal.timeInMillis

        return ForecastBundle(
            now, startOfDayAfterTomorrow, buildSlots(now, false),
            getHourlyInRange(now, startOfDayAfterTomorrow), dailyForecast(now)
        )
    }

    /**
     * Returns the construction timestamp; the JVM getter of the property is renamed to
     * timestampValue.
     */
    fun getTimestamp() = timestamp
}
