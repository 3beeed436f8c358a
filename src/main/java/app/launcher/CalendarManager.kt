package app.launcher

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import dralalio.launcher.core.ServiceLocator

/** Opens the calendar app, or the agenda preview that offers the calendar row on the home page. */
class CalendarManager(val launcher: ServiceLocator) {
    val context: Context get() = launcher.context

    /** Shows the calendar app at the current time. */
    fun createViewTimeIntent(): Intent {
        val uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build()
        return Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(uri, System.currentTimeMillis()))
    }

    fun showCalendarAgenda(card: WeatherProvider?) {
        val enabled = launcher.permissionManager.hasCalendarPermission() && launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
        launcher.dialogManager.show(configure = AgendaPreviewDialog(this, card == null || !enabled, enabled))
    }
}
