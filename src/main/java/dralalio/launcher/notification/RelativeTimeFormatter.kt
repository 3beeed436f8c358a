/*
 * Formats a timestamp as a relative-time label against a referenceTime fixed at construction. The
 * label is chosen by the absolute distance between the two: day names within a day (if
 * showDayNames is set), then now, minutes, hours or clock time, days, and years. Each branch also
 * sets nextUpdate, and format recomputes only when the timestamp passes that value; otherwise it
 * returns the cached label.
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Time
import app.launcher.clearTime
import dralalio.launcher.R
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max

/**
 * Formats a timestamp as a relative-time label measured from a reference time,
 * caching the label until the next time it has to be recomputed.
 */
class RelativeTimeFormatter(
    private val context: Context,
    private val referenceTime: Long,
    private val showDayNames: Boolean = false,
    internal val showClockTime: Boolean = false,
) {
    /**
     * Starts at zero, so the first call with any positive timestamp computes a label.
     */
    internal var nextUpdate = 0L
    private var cachedText: CharSequence = ""

    fun isAfterNextUpdate(timestamp: Long): Boolean = timestamp > nextUpdate

    /**
     * Uses the current clock as the "then" time and measures it against the fixed referenceTime.
     */
    fun getCurrentText(): CharSequence = format(System.currentTimeMillis())

    fun format(timestamp: Long): CharSequence {
        if (timestamp > nextUpdate) {
            cachedText = formatRelative(context, timestamp)
        }
        return cachedText
    }

    private fun formatRelative(context: Context, thenMillis: Long): CharSequence {
        val span = abs(thenMillis - referenceTime)
        // True when the timestamp is at or before referenceTime, and that case picks the "until"
        // strings.
        val isNow = referenceTime >= thenMillis
        return when {
            showDayNames && span < DateUtils.DAY_IN_MILLIS -> {
                // The next update is thenMillis's calendar after clearTime, moved forward by one
                // day of the year.
                nextUpdate = Calendar.getInstance()
                    .apply {
                        timeInMillis = thenMillis
                        clearTime()
                        add(Calendar.DAY_OF_YEAR, 1)
                    }
                    .timeInMillis
                // A different calendar day with isNow false reads as yesterday; with isNow true it
                // uses the one-day "until" plural.
                when {
                    isSameDayOf(thenMillis, referenceTime) -> {
                        context.getString(R.string.relative_time_today)
                    }
                    !isNow -> {
                        context.getString(R.string.relative_time_yesterday)
                    }
                    else -> {
                        String.format(
                            context.resources.getQuantityString(R.plurals.relative_time_days_until, 1),
                            1,
                        )
                    }
                }
            }
            span < DateUtils.MINUTE_IN_MILLIS -> {
                // This is the remainder of the span below one minute. For example, a span of 20000
                // gives 20000 + thenMillis.
                nextUpdate = splitDuration(span, DateUtils.MINUTE_IN_MILLIS).remainder + thenMillis
                context.resources.getString(R.string.relative_time_now)
            }
            span < DateUtils.HOUR_IN_MILLIS -> {
                // A span of 150000 ms gives quotient 2.5, count 2 and remainder 30000, so the
                // label shows 2 minutes and nextUpdate is 30000 + thenMillis.
                val parts = splitDuration(span, DateUtils.MINUTE_IN_MILLIS)
                nextUpdate = parts.remainder + thenMillis
                String.format(
                    context.resources.getQuantityString(
                        if (isNow) R.plurals.relative_time_minutes_until else R.plurals.relative_time_minutes_ago,
                        parts.count,
                    ),
                    parts.count,
                )
            }
            span < DateUtils.DAY_IN_MILLIS -> {
                val parts = splitDuration(span, DateUtils.HOUR_IN_MILLIS)
                nextUpdate = parts.remainder + thenMillis
                // The clock-time label formats referenceTime, not thenMillis.
                if (showClockTime && !isNow) {
                    DateFormat.format(
                        if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a",
                        referenceTime,
                    )
                } else {
                    String.format(
                        context.resources.getQuantityString(
                            if (isNow) R.plurals.relative_time_hours_until else R.plurals.relative_time_hours_ago,
                            parts.count,
                        ),
                        parts.count,
                    )
                }
            }
            // The result is thenMillis's Julian day minus referenceTime's Julian day. Clamping to
            // at least 1 stops a span under a calendar-day change from reading as zero days.
            span < DateUtils.DAY_IN_MILLIS * 364L -> {
                val daysDiff = julianDayDifference(TimeZone.getDefault(), referenceTime, thenMillis)
                val days = max(abs(daysDiff), 1)
                // The fraction of the span beyond whole days. For example, a span of 1.5 days with
                // days = 1 gives half a day (43200000 ms) + thenMillis.
                nextUpdate =
                    (span.toDouble() / DateUtils.DAY_IN_MILLIS.toDouble() - days.toDouble()).times(DateUtils.DAY_IN_MILLIS.toDouble()).toLong() + thenMillis
                if (days == 1 && !isNow) {
                    context.getString(R.string.relative_time_yesterday)
                } else {
                    String.format(
                        context.resources.getQuantityString(
                            if (isNow) R.plurals.relative_time_days_until else R.plurals.relative_time_days_ago,
                            days,
                        ),
                        days,
                    )
                }
            }
            else -> {
                // Years are counted in 364-day units. A span of 800 days gives count 2, with 72
                // days left over as the remainder.
                val parts = splitDuration(span, DateUtils.DAY_IN_MILLIS * 364L)
                nextUpdate = parts.remainder + thenMillis
                String.format(
                    context.resources.getQuantityString(
                        if (isNow) R.plurals.relative_time_years_until else R.plurals.relative_time_years_ago,
                        parts.count,
                    ),
                    parts.count,
                )
            }
        }
    }

    // Splits a duration into whole units and the leftover milliseconds.
    private fun splitDuration(value: Long, unit: Long): DurationParts {
        // Dividing as doubles and then truncating with toInt gives the whole units. The remainder
        // is the fractional part scaled back by the unit.
        val quotient = value.toDouble() / unit.toDouble()
        val count = quotient.toInt()
        return DurationParts(count, ((quotient - count) * unit).toLong())
    }

    class DurationParts(val count: Int, val remainder: Long)

    companion object {
        /**
         * Both calendars use the default time zone and locale, so "same day" means the same local
         * day of the year in the same year.
         */
        private fun isSameDayOf(timeInMillis1: Long, timeInMillis2: Long): Boolean {
            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            cal1.timeInMillis = timeInMillis1
            cal2.timeInMillis = timeInMillis2
            return cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR] &&
                cal1[Calendar.YEAR] == cal2[Calendar.YEAR]
        }

        @Suppress("DEPRECATION")
        private fun julianDayDifference(timeZone: TimeZone, oldTimeMs: Long, refTimeMs: Long): Int {
            // getOffset returns milliseconds, and dividing by 1000 gives the offset in seconds
            // that getJulianDay expects. Each time uses its own offset, so DST changes between the
            // two times are respected.
            val refJulian = Time.getJulianDay(refTimeMs, (timeZone.getOffset(refTimeMs) / 1000).toLong())
            val oldJulian = Time.getJulianDay(oldTimeMs, (timeZone.getOffset(oldTimeMs) / 1000).toLong())
            return refJulian - oldJulian
        }
    }
}
