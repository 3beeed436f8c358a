package app.launcher

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.ServiceLocator
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/** Opens the calendar app, or the agenda preview that offers the calendar row on the home page. */
class CalendarManager(val launcher: ServiceLocator) {
    val context: Context get() = launcher.context

    /** Shows the calendar app at [time] (now by default). */
    fun createViewTimeIntent(time: Long = System.currentTimeMillis()): Intent {
        val uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build()
        return Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(uri, time))
    }

    fun openCalendarIntent() = createViewTimeIntent()

    fun viewDayIntent(time: Long) = createViewTimeIntent(time)

    /** The instances of the calendar's visible events between [from] and [to], soonest first; none without the permission. */
    fun loadSimpleCalendarEvents(from: Long, to: Long): List<CalendarEvent> {
        if (!launcher.permissionManager.hasCalendarPermission()) return emptyList()
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, from)
            ContentUris.appendId(it, to)
        }.build()
        val columns = arrayOf(
            CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.START_DAY, CalendarContract.Instances.END_DAY
        )
        val events = ArrayList<CalendarEvent>()
        context.contentResolver.query(uri, columns, "${CalendarContract.Instances.VISIBLE} = 1", null,
            "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                events += CalendarEvent(cursor.getLong(0), cursor.getString(1) ?: "", cursor.getLong(2), cursor.getLong(3),
                    cursor.getInt(4) != 0, cursor.getInt(5), cursor.getString(6) ?: "", cursor.getInt(8) - cursor.getInt(7))
            }
        }
        return events
    }

    /** The calendar's events changed (or may have): the glance row loads them again. */
    fun reloadEvents() {
        (launcher as? LauncherComponent)?.drawerController?.refreshCalendarCard()
    }

    /** Offers to show the calendar's events on the home page. */
    fun calendarSync() = showCalendarAgenda(null)

    /** The calendar app, where the calendars whose events show (the visible ones) are chosen. */
    fun openCalendarFilter() = context.startActivity(createViewTimeIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    fun toggleHourOverride() = launcher.controller.toggleHourOverride()

    /** The events of the next day for the agenda preview, or a sample one when there is none. */
    val previewEvents: List<CalendarEvent>
        get() {
            val now = System.currentTimeMillis()
            val events = try { loadSimpleCalendarEvents(now, now + 86_400_000L) } catch (e: SecurityException) { emptyList() }
            return events.ifEmpty { listOf(CalendarEvent(0L, context.getString(R.string.settings_app_calendar), now + 3_600_000L, now + 7_200_000L, false, 0)) }
        }

    fun showCalendarAgenda(card: WeatherProvider?) {
        val enabled = launcher.permissionManager.hasCalendarPermission() && launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
        if (launcher is LauncherComponent && (card != null || launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false))) {
            return showAgenda(launcher, card)
        }
        launcher.dialogManager.show(configure = AgendaPreviewDialog(this, card == null || !enabled, enabled))
    }

    /** The coming events and the weather card's forecast in a sheet; an event opens in the calendar app. */
    private fun showAgenda(launcher: LauncherComponent, card: WeatherProvider?) {
        val source = EventSource(launcher, card).apply { refresh() }
        launcher.dialogManager.show {
            setTitle(R.string.settings_app_calendar)
            setContentLayout(R.layout.dialog_calendar) { view ->
                coroutineScope.launch {
                    source.awaitEnd()
                    // The adapter's flag is set when the permission is missing: it then offers the permission button
                    view.findViewById<RecyclerView>(R.id.recycler).adapter =
                        CalendarAdapter(launcher, view.context, source, !launcher.permissionManager.hasCalendarPermission())
                }
            }
        }
    }
}
