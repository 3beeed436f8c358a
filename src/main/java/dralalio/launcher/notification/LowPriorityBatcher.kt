/*
 * Holds back dismissible notifications while batching is on by snoozing them until the end of a
 * window. The window runs from 10:00 to 19:00 local time, or is a short 5-to-15-second window
 * under a feature flag. The preference listener and a main-thread timer both run applyBatching,
 * which snoozes what is already shown, or releases everything snoozed when batching is off.
 * trySnooze handles each new notification. windowStart and windowEnd are shared state, recomputed
 * only after the window has ended.
 */
package dralalio.launcher.notification

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.launcher.ErrorReporter
import app.launcher.FeatureFlags
import app.launcher.clearTime
import dralalio.launcher.util.SdkVersionFlags
import java.util.Calendar

/**
 * Batches low priority notifications by snoozing dismissible ones until the end of a time window.
 */
class LowPriorityBatcher(private val listener: NotificationListener) :
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read at construction and again on each change of the preference; trySnooze checks only this
     * cached value.
     */
    private var batchingEnabled = FeatureFlags.isBatchingEnabled &&
            preferences.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)

    private val preferences: SharedPreferences
        get() = listener.preferences

    init {
        // Must be undone with release, or the preferences keep calling back into this batcher.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    private fun applyBatching() {
        batchingEnabled = FeatureFlags.isBatchingEnabled &&
                preferences.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)

        if (!SdkVersionFlags.isAtLeastOreo) {
            // Snoozing with a duration is not available before Oreo
            return
        }

        if (batchingEnabled) {
            val now = System.currentTimeMillis()
            scheduleWindow(now)

            // Before the window opens this is the wait plus the whole window: at 08:00 it is 11 h,
            // so shown items stay snoozed until 19:00.
            val remainingTime = windowEnd - now
            if (remainingTime > 0) {
                for (group in listener.store.groups) {
                    for (item in group.items) {
                        if (item.isDismissible()) {
                            listener.snoozeNotification(
                                item.getKey(),
                                remainingTime
                            )
                        }
                    }
                }
            }
        } else {
            // Snoozing for a moment releases the snoozed notifications
            for (sbn in listener.snoozedNotifications) {
                listener.snoozeNotification(sbn.key, 100)
            }
        }
    }

    private var windowStart = 0L
    private var windowEnd = 0L

    private fun scheduleWindow(now: Long) {
        // A window that has not ended is kept, so repeated calls within it post no second timer.
        var done = windowEnd > now
        if (done) {
            return
        }

        var cal = Calendar.getInstance()
        if (FeatureFlags.useShortWindow) {
            // Short window: starts 5 s from now and ends 10 s after that.
            cal.add(Calendar.SECOND, 5)
            windowStart = cal.timeInMillis

            cal.add(Calendar.SECOND, 10)
            windowEnd = cal.timeInMillis
        } else {
            // From 19:00 on, the next window is tomorrow's: at 20:30 it is tomorrow 10:00 to
            // 19:00, with the timer 13.5 h away; at 14:00 it is today's window, already begun.
            if (cal[Calendar.HOUR_OF_DAY] >= 19) {
                cal.add(Calendar.DAY_OF_YEAR, 1)
            }
            cal.clearTime() // after the hour is read: cleared first, it never reached 19

            cal.set(Calendar.HOUR_OF_DAY, 10)
            windowStart = cal.timeInMillis

            cal.set(Calendar.HOUR_OF_DAY, 19)
            windowEnd = cal.timeInMillis
        }
        // Runs applyBatching when the window opens; for a window already begun the delay is
        // negative, which Handler treats as zero.
        Handler(Looper.getMainLooper()).postDelayed({ onWindowTimer(this@LowPriorityBatcher) }, windowStart - now)
    }

    fun release() = preferences.unregisterOnSharedPreferenceChangeListener(this)

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS" -> applyBatching()
        }
    }

    fun trySnooze(item: NotificationItem): Boolean {
        when {
            !batchingEnabled -> {
                return false
            }
            !SdkVersionFlags.isAtLeastOreo -> {
                return false
            }
            !item.isDismissible() -> {
                return false
            }
            else -> {
                val now = System.currentTimeMillis()
                scheduleWindow(now)
                // Before the window opens a new notification is left alone; inside it, it is
                // snoozed for the rest of the window, e.g. 5 h at 14:00.
                if (now < windowStart) {
                    return false
                } else {
                    try {
                        listener.snoozeNotification(item.getKey(), windowEnd - now)
                    } catch (e: Exception) {
                        ErrorReporter.logException(e)
                    }
                    return true
                }
            }
        }
    }

    companion object {
        /**
         * The posted timer's entry point: it snoozes whatever is shown now that the window is
         * open.
         */
        fun onWindowTimer(instance: LowPriorityBatcher) {
            instance.applyBatching()
        }
    }
}
