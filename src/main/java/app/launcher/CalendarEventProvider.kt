/*
 * Keeps a list of calendar events that are current or about to start, and passes it to the
 * at-a-glance controller. When calendar permission is held, events for the next two days are
 * loaded on Dispatchers.IO. This happens on construction, on calendar provider broadcasts, when
 * the calendar filter preference changes, and once the cache expiry passes. Each clock tick either
 * reloads the events or rebuilds the cache from the stored list, and the controller is notified
 * only when the rebuilt value changes. Without permission, the class offers an action row that
 * requests it, and formatCurrentDate undoes every registration made in init.
 */
package app.launcher

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.text.format.DateUtils
import app.launcher.ActivityEventHub.ActivityListener
import app.launcher.ClockSettings.ClockListener
import dralalio.launcher.core.LauncherComponent
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarEventProvider(private val callback: AtAGlanceController, private val launcher: LauncherComponent) : BroadcastReceiver(), ActivityListener,
    ClockListener, SharedPreferences.OnSharedPreferenceChangeListener, ShortcutResolver {

    private val context get() = launcher.context

    /**
     * Wraps one event with a widened window. buildCache treats the event as matching while
     * startMillis <= time < endMillis.
     */
    inner class EventSpan(val event: CalendarEvent) {
        val startMillis: Long
        val endMillis: Long

        // An event counts as current some hours before it starts: 6 hours for all-day events, 12 hours otherwise.
        init {
            if (event.allDay) {
                startMillis = event.startTime + -21600000
                endMillis = event.endTime
            } else {
                startMillis = event.startTime + -43200000
                endMillis = event.endTime
            }
        }
    }

    companion object {
        /**
         * Longest time that loaded events are reused before onTimeChanged reloads them.
         * refreshEvents may shorten this.
         */
        private const val CACHE_DURATION = 4 * DateUtils.HOUR_IN_MILLIS
    }

    private val eventLoader: CalendarManager = launcher.controller2
    private var calendarEvents: List<CalendarEvent> = emptyList()

    /**
     * Guards the receiver so getCurrentText never registers it twice and loadPatterns unregisters
     * only when it is registered. Unregistering a receiver that is not registered throws.
     */
    private var registered: Boolean = false

    private var cache: WeatherNotificationInfo? = null
    /**
     * Wall-clock time after which onTimeChanged reloads from the provider instead of rebuilding.
     * Its start value of 0 forces a reload on the first tick.
     */
    private var cacheExpiry: Long = 0

    init {
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)
        launcher.activityEventHub.addListener(this)
        launcher.controller.addListener(this)

        // The receiver is registered before the first load, so provider changes during that load
        // still trigger a refresh.
        getCurrentText()
        refreshEvents()
    }

    private fun getCurrentText() {
        if (!registered) {
            // Listens only for provider changes on content URIs of the com.android.calendar
            // authority.
            context.registerReceiver(this, IntentFilter(Intent.ACTION_PROVIDER_CHANGED).apply {
                addDataScheme("content")
                addDataAuthority("com.android.calendar", null)
            })
            registered = true
        }
    }

    private fun loadPatterns() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    /**
     * Returns null when no event's widened window holds time. Example: at 10:00, a timed event
     * running 14:00–15:00 has startMillis 02:00, so it matches, and nextChange becomes 14:00, its
     * real start.
     */
    private fun buildCache(events: List<CalendarEvent>, time: Long): WeatherNotificationInfo? {
        if (events.isEmpty()) return null

        val matching = mutableListOf<CalendarEvent>()
        var nextChange = Long.MAX_VALUE

        for (event in events.map { EventSpan(it) }) {
            if (event.startMillis <= time && event.endMillis > time) {
                matching += event.event
            }

            // nextChange is the earliest boundary at or after time among the widened start, the
            // end and the real start. The cache is therefore rebuilt when an event enters the
            // window, leaves it or actually begins.
            if (time <= event.startMillis && nextChange > event.startMillis) {
                nextChange = event.startMillis
            }
            if (time <= event.endMillis && nextChange > event.endMillis) {
                nextChange = event.endMillis
            }
            if (time <= event.event.startTime && nextChange > event.event.startTime) {
                nextChange = event.event.startTime
            }
        }

        return if (matching.isEmpty()) null else WeatherNotificationInfo(context, launcher.controller, matching, nextChange)
    }

    private fun updateCache(time: Long) {
        val old = cache
        val new = buildCache(calendarEvents, time)
        // Equality is checked with !=, so listeners hear only about real changes.
        if (old != new) {
            cache = new
            callback.notifyListeners()
        }
    }

    override fun onTimeChanged(time: Long) {
        val storedCache = cache
        // Past the expiry, events are reloaded. Otherwise the cache is rebuilt from the stored
        // events, but only when it exists and its timestamp has passed.
        if (time > cacheExpiry) {
            refreshEvents()
        } else if (storedCache != null && time > storedCache.timestamp) {
            updateCache(time)
        }
    }

    override fun matches(choice: Choice): Boolean {
        // Any other choice throws IllegalArgumentException.
        require(choice == Choice.GRANT_CALENDAR_PERMISSION)
        return launcher.purchaseManager.getPurchaseFlags().enabled && launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) && !launcher.permissionManager.hasCalendarPermission()
    }

    fun onHidden() = cache

    /**
     * Removes the same listeners that init added, then unregisters the receiver.
     */
    fun formatCurrentDate() {
        launcher.preferences.unregisterOnSharedPreferenceChangeListener(this)
        launcher.activityEventHub.removeListener(this)
        launcher.controller.removeListener(this)
        launcher.analytics.refresh(Choice.GRANT_CALENDAR_PERMISSION, this)
        loadPatterns()

    }

    fun refreshEvents() {
        if (launcher.permissionManager.hasCalendarPermission()) {
            launcher.launch {
                val calendar = Calendar.getInstance()
                val now = calendar.timeInMillis
                // The load window runs from now to the same time two days later.
                calendar.add(Calendar.DATE, 2)
                val end = calendar.timeInMillis

                val loadedEvents = withContext(Dispatchers.IO) {
                    eventLoader.loadSimpleCalendarEvents(now, end)
                }

                calendarEvents = loadedEvents

                cacheExpiry = now + CACHE_DURATION
                // When any event has a nonzero visibility, the expiry becomes the earlier of now
                // plus four hours and the day-shifted calendar value.
                if (calendarEvents.any { it.visibility != 0 }) {
                    calendar.timeInMillis = now
                    calendar.clearTime()
                    calendar.add(Calendar.DATE, 1)
                    cacheExpiry = minOf(calendar.timeInMillis, cacheExpiry)
                }

                updateCache(now)
            }
        } else {
            // Without permission, nothing is loaded, and the permission choice is passed to
            // analytics.refresh instead.
            launcher.analytics.refresh(Choice.GRANT_CALENDAR_PERMISSION, this)
        }
    }

    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        // Only READ_CALENDAR results are consumed. Any other permission returns false and is left
        // to other handlers.
        return if (Manifest.permission.READ_CALENDAR == permission) {
            launcher.analytics.refresh(Choice.GRANT_CALENDAR_PERMISSION, this)
            refreshEvents()
            true
        } else false
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * Builds the row for the permission choice. Tapping it requests READ_CALENDAR inside a
     * coroutine on the wrapper's core.
     */
    override fun resolve(choice: Choice, host: ActionRow.ItemHost): ActionRow {
        require(choice == Choice.GRANT_CALENDAR_PERMISSION)
        return ActionRow(host,
            titleRes = R.string.calendar_permissions_rationale_short,
            labelRes = R.string.calendar_permissions_rationale_single_line,
            iconRes = R.drawable.ic_event_black_24dp,
            onClick = { wrapper, _ ->
                wrapper.core.launch {
                    val permissionState = wrapper.core.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)
                    if (permissionState != PermissionState.GRANTED) {
                        eventLoader.reloadEvents()
                    }
                }
            })
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent is accepted and still triggers a reload.
        require(intent == null || intent.action == Intent.ACTION_PROVIDER_CHANGED)
        refreshEvents()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // Only the calendar filter key reloads events. A null key, or any other key, is ignored.
        when (key) {
            "dralalio.launcher.key.CALENDAR_ID_FILTER" -> refreshEvents()
        }
    }
}
