/*
 * Builds a plain-text report of the device and of each notification the listener currently
 * reports, for troubleshooting. The whole report is produced once, when the object is created, and
 * exposed through dump. buildDump writes a header and then hands each notification to
 * appendNotification, which adds its fields, extras, flag names and, on newer platforms, ranking
 * details. A single Ranking instance is shared by all notifications in the report.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags

class NotificationDebugInfo(
    private val context: Context,
    private val listener: NotificationListener
) {
    /**
     * Declared before dump because property initializers run in order, so this must already exist
     * when buildDump runs during construction.
     */
    private val ranking: NotificationListenerService.Ranking =
        NotificationListenerService.Ranking()
    val dump = buildDump()

    private fun buildDump(): String {
        val s = StringBuilder()
        // Any exception while reading the active notifications becomes an empty array, so the
        // report still has its header, with a count of 0 and no entries.
        val statusBarNotifications = try {
            listener.activeNotifications
        } catch (e: Exception) {
            emptyArray<StatusBarNotification>()
        }
        s.append(context.getString(R.string.log_explanation))
        s.append('\n')
        s.append("\nDevice: ").append(Build.PRODUCT)
        s.append("\nManufacturer: ").append(Build.BRAND)
        s.append("\nAndroid version: ").append(Build.VERSION.SDK_INT)
        s.append("\nNo. of visible notifications: ").append(statusBarNotifications.size)
        s.append('\n')
        s.append('\n')
        for (sbn in statusBarNotifications) {
            appendNotification(sbn, s)
        }
        return s.toString()
    }

    /**
     * A null entry or a null Notification adds nothing. Null extras add only a marker line and
     * stop, so the package name is not written either.
     */
    private fun appendNotification(sbn: StatusBarNotification?, s: StringBuilder) {
        if (sbn == null) {
            return
        }
        val pkg: String
        val n: Notification?
        n = sbn.notification
        if (n == null) {
            return
        }
        val extras: Bundle? = n.extras
        if (extras == null) {
            s.append("extras are null\n")
            return
        }
        pkg = sbn.packageName
        s.append(pkg)
        val title = extras.getString(Notification.EXTRA_TITLE)
        // TextUtils.isEmpty is true for null and for "", so the " - " separator appears only when
        // there is a value after it.
        if (!TextUtils.isEmpty(title)) {
            s.append(" - ").append(title)
        }
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        if (!TextUtils.isEmpty(text)) {
            s.append(" - ").append(text)
        }
        s.append('\n')
        s.append("prio: ").append(n.priority).append("\n")
        // True only for the two lowest legacy priority levels, MIN and LOW.
        @Suppress("DEPRECATION")
        s.append("has low priority: ").append(
            n.priority == Notification.PRIORITY_MIN
                    || n.priority == Notification.PRIORITY_LOW
        ).append('\n')
        s.append("cat: ").append(n.category).append('\n')
        // Checks only for null, so empty text still gets a "text: " line, repeating what the
        // header line may already show.
        if (text != null) {
            s.append("text: ").append(text).append('\n')
        }
        // Every extra is written with Kotlin's nullable toString, so a null value prints as "null"
        // and does not throw.
        for (key in extras.keySet()) {
            val value = extras[key]
            s.append(key).append(": ").append(value.toString()).append('\n')
        }
        // Each set bit gets its own line. For example, flags with ONGOING_EVENT and NO_CLEAR set
        // give "ongoing_event" and then "no_clear".
        val flags = n.flags
        if (flags and Notification.FLAG_SHOW_LIGHTS != 0) {
            s.append("show_lights").append('\n')
        }
        if (flags and Notification.FLAG_ONGOING_EVENT != 0) {
            s.append("ongoing_event").append('\n')
        }
        if (flags and Notification.FLAG_INSISTENT != 0) {
            s.append("insistent").append('\n')
        }
        if (flags and Notification.FLAG_ONLY_ALERT_ONCE != 0) {
            s.append("only_alert_once").append('\n')
        }
        if (flags and Notification.FLAG_AUTO_CANCEL != 0) {
            s.append("auto_cancel").append('\n')
        }
        if (flags and Notification.FLAG_NO_CLEAR != 0) {
            s.append("no_clear").append('\n')
        }
        if (flags and Notification.FLAG_FOREGROUND_SERVICE != 0) {
            s.append("foreground_service").append('\n')
        }
        if (flags and Notification.FLAG_HIGH_PRIORITY != 0) {
            s.append("high_priority").append('\n')
        }
        if (flags and Notification.FLAG_LOCAL_ONLY != 0) {
            s.append("local_only").append('\n')
        }
        if (flags and Notification.FLAG_GROUP_SUMMARY != 0) {
            s.append("group_summary").append('\n')
        }
        if (SdkVersionFlags.isAtLeastOreo) {
            // The same ranking object is reused for every notification, so its values are read
            // only when this call returns true. Otherwise the section is skipped.
            if (listener.matchesRanking(sbn, ranking)) {
                s.append("show: ").append(ranking.canShowBadge()).append('\n')
                @Suppress("DEPRECATION")
                s.append("filter: ").append(ranking.matchesInterruptionFilter())
                    .append('\n')
                s.append("imp. expl.: ").append(ranking.getImportanceExplanation())
                    .append('\n')
                val importance = ranking.getImportance()
                s.append("importance: ").append(importance).append('\n')
                // IMPORTANCE_MIN or anything lower, such as NONE or UNSPECIFIED, counts as low.
                s.append("low importance: ").append(
                    importance <= NotificationManager.IMPORTANCE_MIN
                ).append('\n')
                if (SdkVersionFlags.isAtLeastPie) {
                    val sentiment = ranking.getUserSentiment()
                    s.append("sentiment: ")
                    // A sentiment value outside the three known constants is written as its raw
                    // integer.
                    when (sentiment) {
                        NotificationListenerService.Ranking.USER_SENTIMENT_NEGATIVE -> s.append("negative")
                        NotificationListenerService.Ranking.USER_SENTIMENT_NEUTRAL -> s.append("neutral")
                        NotificationListenerService.Ranking.USER_SENTIMENT_POSITIVE -> s.append("positive")
                        else -> s.append(sentiment)
                    }
                    s.append('\n')
                }
            }
        }
        // A blank line ends each entry and separates it from the next one.
        s.append('\n')
    }

}
