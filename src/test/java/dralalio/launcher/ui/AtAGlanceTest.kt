package dralalio.launcher.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.BatteryManager
import android.provider.CalendarContract
import android.provider.Settings
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.PurchaseFlags
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The system's calendar provider: one event, an hour from the test's one reading of the clock ([now]). */
class HostCalendar : ContentProvider() {
    /**
     * Set by the test before the provider is built; every event time is derived from it.
     */
    companion object { var now = 0L }
    override fun onCreate() = true
    /**
     * Every query returns the same one row, whatever the selection, with columns in the order the
     * caller's projection asks for.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            // The event begins at now + 3,600,000 ms (one hour) and ends at now + 5,400,000 ms (an
            // hour and a half).
            val event = mapOf(CalendarContract.Instances.EVENT_ID to 7L, CalendarContract.Instances.TITLE to "Dentist",
                CalendarContract.Instances.BEGIN to now + 3_600_000L, CalendarContract.Instances.END to now + 5_400_000L)
            // Columns the event lacks are filled with 0; a query with a null projection fails
            // here.
            addRow(projection!!.map { event[it] ?: 0 })
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

// The glance row at the top of the home page.
@RunWith(RobolectricTestRunner::class)
class AtAGlanceTest : LauncherDriver() {
    /**
     * The glance row is the first row holding today's date in "EEE, MMM d" form.
     */
    private fun glance(activity: HomeActivity) = rows(activity).first { SimpleDateFormat("EEE, MMM d").format(Date()) in it }

    /** The header's time as [pattern] gives it at [since] (before the header was bound) or now: a minute's turn in between gives the later one. */
    private fun headerTimes(since: Long, pattern: String) = listOf(since, System.currentTimeMillis()).map { SimpleDateFormat(pattern).format(Date(it)) }

    @Test
    fun theHeaderShowsTheTimeInTheSystemsFormatAndHidesTheClockWhenSetSo() {
        // Set before home is built, so the first bind uses 12-hour time.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        var since = System.currentTimeMillis()
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val header = glance(activity)
        // After the time, only the date follows.
        assertEquals(listOf(SimpleDateFormat("EEE, MMM d").format(Date())), header.drop(1))
        // The time is compared with the time at both the start of the step and now, so a minute's
        // turn between them still passes.
        assertTrue(header.toString(), header.first() in headerTimes(since, "h:mm"))
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "24")
        since = System.currentTimeMillis()
        // Writing the setting alone notifies no one here; notifyChange makes the observers re-read
        // it.
        context.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null) // the system tells its observers
        idle(activity)
        val time = glance(activity).first()
        assertTrue(time, time in headerTimes(since, "HH:mm"))
        // apply() updates the in-memory preferences at once; idling lets the header react.
        LauncherApplication.getComponent(activity).preferences.edit().putBoolean("dralalio.launcher.key.SHOW_CLOCK", false).apply()
        idle(activity)
        // With the clock off, the row holds only the date.
        assertEquals(listOf(SimpleDateFormat("EEE, MMM d").format(Date())), glance(activity))
    }

    @Test
    fun withProAndTheSettingTheHeaderShowsTheBatteryLevelAndWhetherItCharges() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val component = LauncherApplication.getComponent(activity)
        component.preferences.edit().putBoolean("dralalio.launcher.key.SHOW_BATTERY", true).apply()
        fun battery(level: Int, status: Int) {
            // A sticky broadcast also reaches receivers registered later. Level 15 on scale 100
            // shows as 15%.
            context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status))
            idle(activity)
        }
        battery(15, BatteryManager.BATTERY_STATUS_CHARGING)
        assertFalse(glance(activity).contains("15%")) // a pro feature: not pro, no battery
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false)) // the test's own call
        idle(activity)
        assertTrue(glance(activity).contains("15%"))
        // The weather badge shows while charging and is gone when discharging.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.google_weather_badge).visibility)
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertTrue(glance(activity).contains("80%"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.google_weather_badge).visibility)
    }

    @Test
    fun theBatterySettingsPreviewTheLevelFallingUnpluggedAndRisingWhileCharging() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val settings = openGlanceFeature(activity, R.string.battery)
        val level = settings.findViewById<TextView>(R.id.preview_battery_label)
        val charging = settings.findViewById<View>(R.id.preview_battery_icon)
        // 24 frames of 500 ms each give 12 seconds of the preview's animation.
        val frames = (1..24).map {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            level.text.toString().removeSuffix("%").toInt() to charging.visibility
        }
        // Only pairs with the same charging icon count, so a step across a plug switch is ignored.
        val steps = frames.zipWithNext().filter { (a, b) -> a.second == b.second }
        // Unplugged (icon gone), the level falls; while charging (icon visible), it rises.
        assertTrue(frames.toString(), steps.any { (a, b) -> a.second == View.GONE && b.first < a.first })
        assertTrue(frames.toString(), steps.any { (a, b) -> a.second == View.VISIBLE && b.first > a.first })
    }

    /** Pro (the test's own call) with the events setting on and the system's calendar holding one event. */
    private fun withEvents(): HomeActivity {
        // Read before the provider and home exist, so every event time is fixed from one reading.
        HostCalendar.now = System.currentTimeMillis()
        // Registered under the calendar authority, so the launcher's calendar queries reach it.
        Robolectric.buildContentProvider(HostCalendar::class.java).create(CalendarContract.AUTHORITY)
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val component = LauncherApplication.getComponent(activity)
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false))
        component.preferences.edit().putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true).apply()
        idle(activity)
        return activity
    }

    @Test
    fun withoutCalendarAccessTheRowAsksForItAndGrantingItBringsTheEvent() {
        val activity = withEvents()
        // Without the permission, the row shows the rationale and its action instead of an event.
        assertTrue(rows(activity).contains(listOf(context.getString(R.string.calendar_permissions_rationale_single_line), context.getString(R.string.calendar_permissions_rationale_short))))
        click(activity, context.getString(R.string.calendar_permissions_rationale_short))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), request.requestedPermissions.toList())
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR) // the user allows it
        // Robolectric does not deliver the result, so the test calls the callback with a grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle(activity)
        assertTrue(glance(activity).contains("Dentist"))
        assertFalse(texts(activity.window.decorView).contains(context.getString(R.string.calendar_permissions_rationale_short)))
    }

    @Test
    fun withCalendarAccessTheNextEventShowsWithItsTimeAndATapListsTheAgendaWhoseEventOpens() {
        // Granted before home is built, so the first bind already reads the event.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR)
        val activity = withEvents()
        val clock = LauncherApplication.getComponent(activity).controller
        val now = HostCalendar.now
        // Time and date come first; the event's times follow after a leading space, joined by an
        // en dash.
        assertEquals(listOf("Dentist", " " + clock.formatTimeMillis(now + 3_600_000L) + " – " + clock.formatTimeMillis(now + 5_400_000L)), glance(activity).drop(2))
        activity.findViewById<View>(R.id.dat_container).performClick()
        idle(activity)
        val agenda = texts(activity.window.decorView)
        assertTrue(agenda.containsAll(listOf(context.getString(R.string.relative_time_today), "Dentist")))
        // Some time passes between now and the agenda's bind, so less than a full hour remains and
        // it shows 59 min; here the times are joined by a hyphen.
        assertTrue(agenda.toString(), agenda.any { it.startsWith(clock.formatTimeMillis(now + 3_600_000L).toString() + " - " + clock.formatTimeMillis(now + 5_400_000L) + " • in 59 min") })
        (find(activity.findViewById(R.id.recycler), "Dentist")!!.parent.parent as View).performClick() // the sheet's row
        // The event opens by its id 7 under the Events URI, started from the application context.
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 7L), shadowOf(context as android.app.Application).nextStartedActivity.data)
    }

    @Test
    fun theAgendaWithoutAccessAsksForItAndAfterAPermanentDenialOpensTheAppsSettings() {
        val activity = withEvents()
        activity.findViewById<View>(R.id.dat_container).performClick()
        idle(activity)
        click(activity, context.getString(R.string.calendar_permission_required))
        val request = shadowOf(activity).lastRequestedPermission
        // After the denial, the app's system settings open rather than another permission request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(activity)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context as android.app.Application).nextStartedActivity.action)
    }
}
