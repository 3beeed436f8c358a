/*
 * Keeps the data for the at-a-glance row. It creates or tears down weather, battery and calendar
 * providers from the purchase flags and three preference keys, passing this controller to each new
 * provider. refreshWidgets runs at construction, on purchase-state changes and on those preference
 * changes, and notifies only when a provider appeared or went away. notifyListeners copies the
 * providers' current values into glanceInfo before calling every registered listener. Opening the
 * calendar goes either to an external view-time activity or to the in-launcher agenda, as a
 * preference decides.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.SharedPreferences
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore.PurchaseStateListener
import dralalio.launcher.util.ViewAnimations

class AtAGlanceController(private val launcher: LauncherComponent)
    : PurchaseStateListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private val listeners = mutableListOf<AtAGlanceListener>()
    /**
     * All fields stay null until notifyListeners builds the first snapshot.
     */
    var glanceInfo = AtAGlanceInfo(null, null, null)
        private set

    private var weatherCard: WeatherProvider? = null
    private var calendarCard: CalendarEventProvider? = null
    private var batteryCard: BatteryProvider? = null

    /**
     * Read once at construction, then updated only when its own preference key changes.
     */
    private var calendarOpenDirectly: Boolean

    init {
        calendarOpenDirectly = launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false)
        // Registered before refreshWidgets so later purchase changes also reach this controller.
        launcher.purchaseManager.addPurchaseStateListener(this, true)
        refreshWidgets()
        // Registered last, after the first providers exist, so preference changes are handled only
        // from this point.
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    interface AtAGlanceListener {
        fun onChanged()
    }

    data class AtAGlanceInfo(
            val weather: CurrentConditions?,
            val battery: BatteryProvider.BatteryStatus?,
            val calendarEvent: WeatherNotificationInfo?)

    fun addListener(listener: AtAGlanceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AtAGlanceListener) {
        listeners.remove(listener)
    }

    /** The weather that the glance row shows now, if any. */
    val weathers: List<CurrentConditions> get() = listOfNotNull(glanceInfo.weather)

    fun refreshWeather() {
        weatherCard?.notifyDataChanged()
    }

    fun refreshCalendarCard() {
        calendarCard?.let {
            it.refreshEvents()
        }
    }

    fun openCalendar() {
        if (calendarOpenDirectly) {
            val intent = launcher.controller2.createViewTimeIntent()
            val context = launcher.context
            intent.addTaskFlags()
            intent.sourceBounds = null
            // Clip-reveal options built with no view; slide-in-from-bottom options are used when
            // that gives null.
            val options = ViewAnimations.makeClipRevealOptions(null)
                    ?: ViewAnimations.makeSlideInBottomOptions(context)
            try {
                context.startActivity(intent, options)
            } catch (ex: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
            } catch (ex: Exception) {
                ErrorReporter.reportUnknownError(context, ex)
            }
        } else {
            launcher.controller2.showCalendarAgenda(weatherCard)
        }
    }

    /**
     * Returns true when back is consumed: with weather enabled and a provider present it refreshes
     * weather, otherwise, if opening directly, it shows the agenda; false leaves back to the
     * caller.
     */
    fun handleBack(): Boolean {
        if (FeatureFlags.isWeatherEnabled && weatherCard != null) {
            weatherCard?.notifyDataChanged()
            return true
        } else if (calendarOpenDirectly) {
            launcher.controller2.showCalendarAgenda(weatherCard)
            return true
        }
        return false
    }

    fun notifyListeners() {
        // An absent provider leaves its field null, so listeners must handle partial data.
        glanceInfo = AtAGlanceInfo(
                weatherCard?.getDisplayedWeather(),
                batteryCard?.status,
                calendarCard?.onHidden())
        for (l in listeners) {
            l.onChanged()
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Only the three visibility keys rebuild providers; the open-directly key just updates the
        // flag and other keys are ignored.
        when (key) {
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED",
            "dralalio.launcher.key.SHOW_BATTERY",
            "dralalio.launcher.key.WEATHER_ENABLED" -> refreshWidgets()
            "dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY" -> calendarOpenDirectly = launcher.preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", true)
        }
    }

    private fun refreshWidgets() {
        val enabled = launcher.purchaseManager.getPurchaseFlags().enabled
        val prefs = launcher.preferences
        // Each provider needs both the enabled purchase flag and its own preference, which
        // defaults to off.
        val shouldWeatherBeShown = enabled &&
                prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
        val shouldBatteryBeShown = enabled &&
                prefs.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false)
        val shouldEventsBeShown = enabled
                && prefs.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)

        var changed = false
        // True only when the wanted state differs from the current one: wanted with no provider
        // creates one, unwanted with a provider tears it down; wanted with a provider present
        // changes nothing.
        if (shouldWeatherBeShown == (weatherCard == null)) {
            changed = true
            weatherCard =(if (shouldWeatherBeShown) WeatherProvider(this, launcher)
            else {
                // The old provider is released before its reference is dropped.
                weatherCard?.destroy()
                null
            })
        }

        if (shouldBatteryBeShown == (batteryCard == null)) {
            changed = true
            batteryCard =(if (shouldBatteryBeShown) BatteryProvider(this, launcher.activityEventHub.registry, launcher.context)
            else {
                batteryCard?.dispose()
                null
            })
        }

        if (shouldEventsBeShown == (calendarCard == null)) {
            changed = true
            calendarCard =(if (shouldEventsBeShown) CalendarEventProvider(this, launcher)
            else {
                calendarCard?.formatCurrentDate()
                null
            })
        }

        // Listeners hear nothing when every provider already matched its wanted state.
        if (changed) {
            notifyListeners()
        }
    }

    override fun onPurchaseStateChanged(flags: PurchaseFlags) {
        // A purchase change can flip the enabled flag, so all three providers are checked again.
        refreshWidgets()
    }
}
