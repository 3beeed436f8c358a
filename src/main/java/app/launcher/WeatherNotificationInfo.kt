package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** The calendar events that the glance row shows now: the first one's title and times, until [timestamp]. */
data class WeatherNotificationInfo(
    private val context: Context,
    private val clock: ClockSettings,
    val events: List<CalendarEvent>,
    val timestamp: Long
) {
    val summaryText: String
        get() = events.first().title + if (events.size > 1) " +${events.size - 1}" else ""

    val description: String get() = summaryText + formatTimeRange(System.currentTimeMillis())

    /** " start – end" of the first event, or nothing for an all-day one. */
    fun formatTimeRange(now: Long): String {
        val event = events.first()
        if (event.allDay) return ""
        return " " + clock.formatTimeMillis(event.startTime) + " – " + clock.formatTimeMillis(event.endTime)
    }

    /** The first event's title (the glance row's line). */
    val forecast: String get() = summaryText

    /** Shown until the next change. */
    fun isShownAt(now: Long): Boolean = now < timestamp

    fun loadIcon(context: Context): Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_calendar)
}
