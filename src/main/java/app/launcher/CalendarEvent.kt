package app.launcher

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import dralalio.launcher.util.ViewAnimations

/**
 * An instance of a calendar event: its title and times; [visibility] is non-zero for an all-day one.
 * [extraDays] counts the days after the first that it lasts into.
 */
data class CalendarEvent(
    val id: Long,
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val allDay: Boolean,
    val color: Int,
    val description: String = "",
    val extraDays: Int = 0
) {
    val visibility: Int get() = if (allDay) 1 else 0
    val start get() = startTime
    val end get() = endTime
    val isAllDay get() = allDay

    /** Shows this instance in the calendar app, opening from [anchor]. */
    fun openEvent(context: Context, anchor: View) {
        val intent = Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
            .addTaskFlags()
        intent.sourceBounds = anchor.screenBounds
        try {
            context.startActivity(intent, ViewAnimations.makeClipRevealOptions(anchor))
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        }
    }
}

typealias FullEvent = CalendarEvent
