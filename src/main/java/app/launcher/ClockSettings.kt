/*
 * Keeps a cached, formatted clock string and notifies listeners when the time, time zone or
 * 12/24-hour setting changes. Time broadcasts and a system-settings observer both lead into
 * refresh, which updates the shared calendar and currentText only while active. Lifecycle
 * callbacks drive that state: setTimeout registers the receiver and activates, onStop unregisters
 * it and deactivates, and onDone removes the settings observer. The patterns set by loadPatterns
 * feed every formatting method, so they must be loaded before any text is produced.
 */
package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.format.DateFormat
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.DoneCallback
import dralalio.launcher.util.SdkVersionFlags
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ClockSettings(private val core: CoreComponent) : DoneCallback, ScrollbarCallback {
    private val context = core.context
    private val listeners = ArrayList<ClockListener>()
    /**
     * Handler() binds to the looper of the constructing thread, and both the receiver and the
     * observer deliver their callbacks on it, so listener calls happen on that thread.
     */
    private val handler = Handler()
    private val settingsObserver: ContentObserver = SettingsObserver(handler)
    private val timeTickReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_TIMEZONE_CHANGED == intent.action) {
                // A missing extra yields null, which updateTimeZone turns into the default zone.
                val str = intent.getStringExtra("time-zone")
                updateTimeZone(str)
            }
            refresh()
        }
    }

    /**
     * Offset of the zone from UTC in milliseconds, taken when the zone was last set, so it
     * includes any daylight saving in effect at that moment.
     */
    private var offset = 0
    private var shortTimePattern: CharSequence = ""
    private var datePattern: CharSequence = ""
    private var timePattern: CharSequence = ""
    private var active = false
    private lateinit var currentText: CharSequence
    private lateinit var calendar: Calendar
    private var hourOverride: Int? = null
    private var is24Hour = false
    private var receiversRegistered = false

    /**
     * Order matters here. updateTimeZone creates the lateinit calendar and loadPatterns fills
     * timePattern before formatCurrentTime reads both. registerReceivers must run before
     * registerSettingsObserver, which checks receiversRegistered.
     */
    init {
        updateTimeZone(null)
        loadPatterns()
        registerReceivers()
        currentText = formatCurrentTime()
        core.addListener(this)
        core.activityEventHub.registry.addListener(this)
        registerSettingsObserver()
    }

    private fun formatCurrentTime(): CharSequence {
        if (FeatureFlags.isFixedTime)
            return "13:37"

        val hour = hourOverride
        // The override shows that hour with minute 0 on today's date in the default zone, so 10
        // formats as 10:00 under an "HH:mm" pattern.
        if (hour != null) {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, hour)
            c.set(Calendar.MINUTE, 0)
            return formatTime(c)
        }
        return formatTime(calendar)
    }

    private fun offsetAt(time: Long = System.currentTimeMillis(), timeZone: TimeZone = TimeZone.getDefault()): Int {
        return timeZone.getOffset(time)
    }

    private fun refresh() {
        // While inactive, the calendar and currentText stay unchanged and no listener is called;
        // setActive(true) catches up with a refresh.
        if (!active) return
        val useFixed = FeatureFlags.useFixedTimestamp()
        val time = if (useFixed) 1535635193L * 1000 else System.currentTimeMillis()

        calendar.setTimeInMillis(time)
        currentText = formatCurrentTime()
        for (listener in listeners) {
            listener.onTimeChanged(time)
        }
    }

    private fun registerReceivers() {
        if (!receiversRegistered) {
            receiversRegistered = true
            registerTimeReceiver()
            updateTimeZone(null)
        }
    }

    private fun updateTimeZone(str: String?) {
        val zone = if (str != null) TimeZone.getTimeZone(str) else TimeZone.getDefault()

        // A new Calendar starts at the current time, so the calendar is usable before the next
        // refresh.
        calendar = Calendar.getInstance(zone)
        offset = offsetAt(timeZone = zone)
    }

    private fun unregisterReceivers() {
        if (receiversRegistered) {
            unregisterTimeReceiver()
            receiversRegistered = false
        }
    }

    private fun setActive(active: Boolean) {
        if (this.active == active) {
            return
        }
        this.active = active
        if (active) {
            refresh()
        }
    }

    private fun unregisterSettingsObserver() {
        val resolver = context.contentResolver
        resolver.unregisterContentObserver(settingsObserver)
    }

    private fun registerTimeReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_TIME_TICK)
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        context.registerReceiver(timeTickReceiver, intentFilter, null, handler)
    }

    private fun unregisterTimeReceiver() {
        context.unregisterReceiver(timeTickReceiver)
    }

    /**
     * Only called from init, so the observer stays registered across onStop until onDone removes
     * it; passing true also reports changes to descendant URIs.
     */
    private fun registerSettingsObserver() {
        if (receiversRegistered) {
            val resolver = context.contentResolver
            val uri = Settings.System.getUriFor("time_12_24")
            resolver.registerContentObserver(uri, true, settingsObserver)
        }
    }

    fun getTimeZoneOffset(): Int {
        return offset
    }

    fun formatDate(time: Long): CharSequence {
        return DateFormat.format(datePattern, time)
    }

    fun getDisplayText(): CharSequence {
        return currentText
    }

    override fun onStop() {
        unregisterReceivers()
        setActive(false)
    }

    fun removeListener(listener: ClockListener) {
        listeners.remove(listener)
    }

    fun formatTime(cal: Calendar): CharSequence {
        return DateFormat.format(timePattern, cal)
    }

    fun formatTimeMillis(time: Long): CharSequence {
        return DateFormat.format(shortTimePattern, time)
    }

    fun formatCurrentDate(): CharSequence {
        return formatCalendarDate(calendar)
    }

    fun loadPatterns() {
        val pref = core.preferences
        val locale = Locale.getDefault()

        val useClock = pref.getBoolean("dralalio.launcher.key.SHOW_CLOCK", java.lang.Boolean.TRUE)
        val useWeather = pref.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", java.lang.Boolean.FALSE)
        is24Hour = DateFormat.is24HourFormat(context)

        val timePatternSkel = if (!is24Hour) "h:mm" else "HH:mm"
        var timeStr = DateFormat.getBestDateTimePattern(locale, timePatternSkel)
        // Drops the AM/PM marker and spaces, so "h:mm a" becomes "h:mm"; any other literal 'a' in
        // the pattern is removed as well.
        timeStr = timeStr.replace("a", "")
        timeStr = timeStr.replace(" ", "")

        // Unlike timePattern, this pattern keeps the AM/PM marker in 12-hour mode.
        shortTimePattern = if (!is24Hour) "h:mm a" else "HH:mm"
        timePattern = timeStr
        datePattern = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    fun formatCalendarDate(cal: Calendar): CharSequence {
        return DateFormat.format(datePattern, cal)
    }

    override fun setTimeout(nowMillis: Long) {
        registerReceivers()
        setActive(true)
    }

    fun toggleHourOverride() {
        // Toggles between no override and an hour chosen by the newest matching SDK flag: a device
        // passing isAtLeastPie but not isAtLeastAndroid10 gets 9. The display only updates if the
        // clock is active.
        hourOverride = if (hourOverride != null) null else if (SdkVersionFlags.isAtLeastAndroid10) 10 else if (SdkVersionFlags.isAtLeastPie) 9 else if (SdkVersionFlags.isAtLeastOreo || SdkVersionFlags.isAtLeastOreoMr1) 8 else if (SdkVersionFlags.isAtLeastNougat || SdkVersionFlags.isAtLeastNougatMr1) 7 else if (SdkVersionFlags.isAtLeastMarshmallow) 6 else 5
        refresh()
    }

    interface ClockListener {
        fun onTimeChanged(time: Long)
    }

    private inner class SettingsObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            loadPatterns()
            refresh()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            loadPatterns()
            refresh()
        }
    }

    fun addListener(listener: ClockListener) {
        // Duplicate adds are ignored, so each listener is notified once per refresh.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun onDone() {
        unregisterSettingsObserver()
    }

    companion object
}
