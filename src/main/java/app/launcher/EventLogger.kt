package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.widget.ResizableWidgetCell
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends launcher usage events to Firebase Analytics and keeps the analytics opt-in flag stored in
 * prefs in step with the Firebase Analytics and Crashlytics collection switches; every event goes
 * through logEvent.
 */
class EventLogger(context: Context, private val prefs: SharedPreferences) :
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {

        /**
         * Preference key of the opt-in flag; an absent key reads as enabled.
         */
        private const val ANALYTICS_KEY = "dralalio.launcher.key.ANALYTICS"

        /** The logger of each preferences file, for the settings' rows that log through their preferences. */
        internal val loggers = java.util.WeakHashMap<SharedPreferences, EventLogger>()
    }

    /**
     * Earliest time in milliseconds at which logOpenAction may log again, not the time of the last
     * logged action.
     */
    private var lastActionTime = 0L
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    init {
        // Registers this logger so the SharedPreferences extension functions below can reach it; a
        // later logger built on the same prefs object replaces this entry.
        loggers[prefs] = this
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    fun logEventFor(option: OptionType) {
        // Options without an analytics name give null and are not logged.
        val name = OptionAnalytics.nameFor(option)
        if (name != null) {
            logEvent(name)
        }
    }

    fun logWidgetAdd(widgetCell: ResizableWidgetCell?) {
        if (widgetCell != null) {
            val bundle = Bundle()
            bundle.putString("widget_component", widgetCell.binding.component.flattenToShortString())
            logEvent("widget_add", bundle)
        }
    }

    fun logItemOpen(launcher: LauncherComponent, itemInfo: ItemInfo, listItem: BlacklistEntry, notification: NotificationItem? = null) {
        val openTime = MutableDelay()
        // One timestamp is shared by the refresh check and the coroutine, so both see the same
        // open time.
        openTime.timestamp = System.currentTimeMillis()

        val actionItemEnabled = launcher.toolbarController.isActionEnabled()

        // check if we should log this
        if (itemInfo.allowRefresh(openTime.timestamp)) {
            // Both events need allowRefresh to accept the open time; open_action_item also needs
            // the toolbar action to be enabled.
            if (actionItemEnabled) {
                val bundle = Bundle()
                bundle.putInt("info_type", itemInfo.info.type)
                logEvent("open_action_item", bundle)
            }

            val bundle = Bundle()
            bundle.putString("location", LocationHelper.location(launcher, listItem))
            logEvent("open_item", bundle)
        }

        // The coroutine is launched on every open, whether or not the events above were logged.
        launcher.launch(block = LogOpenItemCoroutine(
            openTime, itemInfo, launcher))

    }

    suspend fun getAnalyticsId(): String? {
        // Reads the id on the IO dispatcher, off the caller's thread.
        return withContext(Dispatchers.IO) {
            firebaseAnalytics.firebaseInstanceId
        }
    }

    fun logOpenAction() {
        val now = System.currentTimeMillis()
        // Throttles to one event per three minutes: a call at 0 ms logs and sets lastActionTime to
        // 180000, a call at 100000 is dropped, and a call at 180001 logs again.
        if (now > lastActionTime) {
            lastActionTime = now + 1000L * 60L * 3L // three minutes
            logEvent("open_action")
        }
    }

    fun isAnalyticsEnabled(): Boolean {
        return prefs.getBoolean(ANALYTICS_KEY, true)
    }

    fun logSearch(term: String?) {
        // Null and empty terms are skipped.
        if (!TextUtils.isEmpty(term)) {
            val bundle = Bundle()
            bundle.putString("search_term", term)
            logEvent("search", bundle)
        }
    }

    fun logNotifDialogChoice(response: Boolean) {
        logEvent(if (response) "notif_dialog_positive" else "notif_dialog_negative")
    }

    fun logNotifDialogNeutral() {
        logEvent("notif_dialog_neutral")
    }

    private fun applyCollectionEnabled(enabled: Boolean) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }

    private fun updateAnalyticsEnabled(newEnabled: Boolean) {
        // Logs analytics_disabled before storing false, so the event is sent while collection is
        // still on, and logs analytics_enabled only after storing true; keeping an unchanged true
        // logs analytics_keep_enabled, and keeping an unchanged false logs nothing.
        val currentEnabled = isAnalyticsEnabled()
        if (currentEnabled != newEnabled) {
            if (!newEnabled) {
                logEvent("analytics_disabled")
            }

            persistAnalyticsEnabled(newEnabled)

            if (newEnabled) {
                logEvent("analytics_enabled")
            }
        }
        else {
            if (newEnabled) {
                logEvent("analytics_keep_enabled")
            }
        }
    }

    fun persistAnalyticsEnabled(newEnabled: Boolean) {
        // Writing the key triggers onSharedPreferenceChanged, which applies the new value to
        // Firebase Analytics and Crashlytics collection.
        prefs.edit {
            putBoolean(ANALYTICS_KEY, newEnabled)
        }
    }

    fun logAddedToFavorites(listSize: Int) {
        val bundle = Bundle()
        bundle.putInt("value", listSize)
        logEvent("added_to_favorites", bundle)
    }

    fun showAnalyticsDialog(core: CoreComponent) {
        val text = core.context.getString(R.string.description_usage)

        core.dialogManager.show {
            val it = this
            it.setTitle(R.string.title_usage)
            it.setMessage(text)
            // Button labels follow the current flag: keep or disable when enabled, allow or
            // miss_option otherwise; the positive button opts in and the negative button opts out.
            it.setPositiveButton(if (isAnalyticsEnabled()) R.string.action_keep_option else R.string.action_allow) { view -> val dialog = this;
                updateAnalyticsEnabled(true)
            }
            it.setNegativeButtonRes(if (isAnalyticsEnabled()) R.string.action_disable else R.string.action_miss_option) { view -> val dialog = this;
                updateAnalyticsEnabled(false)
            }
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // Only the opt-in key is handled; other keys and a null key are ignored.
        when (key) {
            ANALYTICS_KEY -> {
                applyCollectionEnabled(isAnalyticsEnabled())
            }
        }
    }

    fun logEvent(name: String, params: Bundle = Bundle()) {
        // Nothing is sent while FeatureFlags reports test mode; a call without params sends an
        // empty Bundle.
        if (FeatureFlags.isTestMode().not()) {
            firebaseAnalytics.logEvent(name, params)
        }
    }
}

/** Logs that the settings screen [screen] was shown. */
fun Context.logShownMessage(screen: String) =
    dralalio.launcher.core.LauncherApplication.getComponent(this).eventLogger.logEvent("settings_$screen")

/** Logs a tap on the settings row [name]. */
fun SharedPreferences.logPrefTap(name: String) {
    // When no logger was built on these preferences, the lookup is null and the tap is dropped.
    EventLogger.loggers[this]?.logEvent(name)
}

/** Logs a tap on the community row [name]. */
fun SharedPreferences.logItemClick(name: String) = logPrefTap(name)

/** The analytics opt-in dialog of the logger that writes these preferences. */
fun SharedPreferences.showAnalyticsDialog(core: CoreComponent) {
    // As with logPrefTap, no dialog is shown when no logger is registered for these preferences.
    EventLogger.loggers[this]?.showAnalyticsDialog(core)
}
