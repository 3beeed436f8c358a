/*
 * Snapshots the ranking data of one status bar notification into plain values. Each field is read
 * only on SDK levels that provide it; otherwise it gets a fixed fallback: true, false, null or an
 * empty list. Before Oreo there are no channels, so importance is derived from the notification's
 * priority through importanceFromPriority. equals and hashCode cover the same fields, but they
 * compare the smart reply and action lists by size only and leave out isAmbient and
 * conversationShortcut.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dralalio.launcher.util.SdkVersionFlags

class NotificationRankingInfo(
        notification: StatusBarNotification,
        ranking: NotificationListenerService.Ranking) {
    val canShowBadge: Boolean
    val suspended: Boolean
    internal val matchesInterruptionFilter: Boolean
    val channelId: String?
    val parentChannelId: String?
    private val channelName: CharSequence?
    private val userSetImportance: Boolean
    internal val userSentiment: Int?
    val smartReplies: List<CharSequence>
    val smartActions: List<Notification.Action>
    val importance: Int
    /**
     * This is false before Oreo, and it does not take part in equals or hashCode.
     */
    val isAmbient = SdkVersionFlags.isAtLeastOreo && ranking.isAmbient
    /**
     * This is null before Android 11, and like isAmbient it is ignored by equals.
     */
    val conversationShortcut = if (SdkVersionFlags.isAtLeastAndroid11) ranking.conversationShortcutInfo else null

    init {
        // Without channels before Oreo, badges are allowed by default.
        canShowBadge = if (SdkVersionFlags.isAtLeastOreo) {
            ranking.canShowBadge()
        } else {
            true
        }
        suspended = if (SdkVersionFlags.isAtLeastPie) {
            ranking.isSuspended
        } else {
            false
        }
        // This is the only ranking field that is read on every SDK level.
        matchesInterruptionFilter = ranking.matchesInterruptionFilter()
        channelId = if (SdkVersionFlags.isAtLeastOreo) {
            ranking.channel.id
        } else {
            null
        }
        // The parent channel id needs Android 11, while the id and name of the channel need only
        // Oreo.
        parentChannelId = if (SdkVersionFlags.isAtLeastAndroid11) {
            ranking.channel.parentChannelId
        } else {
            null
        }
        channelName = if (SdkVersionFlags.isAtLeastOreo) {
            ranking.channel.name
        } else {
            null
        }
        userSetImportance = if (SdkVersionFlags.isAtLeastAndroid10) {
            ranking.channel.hasUserSetImportance()
        } else {
            false
        }
        // Before Pie the sentiment stays null, so hashCode folds it in as 0.
        userSentiment = if (SdkVersionFlags.isAtLeastPie) {
            ranking.userSentiment
        } else {
            null
        }
        smartReplies = if (SdkVersionFlags.isAtLeastAndroid10) {
            // A null list from the ranking becomes an empty list, so the size comparisons in
            // equals never meet null.
            ranking.smartReplies ?: emptyList()
        } else {
            emptyList()
        }
        smartActions = if (SdkVersionFlags.isAtLeastAndroid10) {
            ranking.smartActions ?: emptyList()
        } else {
            emptyList()
        }
        // For example, before Oreo a notification with PRIORITY_HIGH gets IMPORTANCE_HIGH, which
        // is 4.
        importance = if (SdkVersionFlags.isAtLeastOreo) {
            ranking.importance
        } else {
            importanceFromPriority(notification.notification.priority)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NotificationRankingInfo) {
            return false
        }

        // Only the counts are compared, so two infos whose smart replies differ in text but match
        // in number are equal.
        if (smartActions.size != other.smartActions.size) {
            return false
        }
        if (smartReplies.size != other.smartReplies.size) {
            return false
        }
        if (canShowBadge != other.canShowBadge) {
            return false
        }
        if (suspended != other.suspended) {
            return false
        }
        if (matchesInterruptionFilter != other.matchesInterruptionFilter) {
            return false
        }
        if (channelId != other.channelId) {
            return false
        }
        if (parentChannelId != other.parentChannelId) {
            return false
        }
        if (channelName != other.channelName) {
            return false
        }
        if (userSetImportance != other.userSetImportance) {
            return false
        }
        if (userSentiment != other.userSentiment) {
            return false
        }
        return importance == other.importance
    }

    /**
     * This folds the same fields as equals with a factor of 31, using list sizes rather than list
     * contents, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = canShowBadge.hashCode()
        result = 31 * result + suspended.hashCode()
        result = 31 * result + matchesInterruptionFilter.hashCode()
        result = 31 * result + (channelId?.hashCode() ?: 0)
        result = 31 * result + (parentChannelId?.hashCode() ?: 0)
        result = 31 * result + (channelName?.hashCode() ?: 0)
        result = 31 * result + userSetImportance.hashCode()
        // A null sentiment contributes 0 here, the same as a sentiment of 0.
        result = 31 * result + (userSentiment ?: 0)
        result = 31 * result + smartReplies.size
        result = 31 * result + smartActions.size
        result = 31 * result + importance
        return result
    }

    companion object {
        // Maps a notification priority to an importance level, used where channels are unavailable.
        fun importanceFromPriority(priority: Int): Int {
            // PRIORITY_DEFAULT => NotificationManager.IMPORTANCE_DEFAULT
            // PRIORITY_DEFAULT is 0 => IMPORTANCE_DEFAULT is 3
            // PRIORITY_MAX   => NotificationManager.IMPORTANCE_HIGH => 4
            // PRIORITY_HIGH  => NotificationManager.IMPORTANCE_HIGH => 4
            // PRIORITY_LOW   => NotificationManager.IMPORTANCE_LOW  => 2
            // PRIORITY_MIN and any other value => NotificationManager.IMPORTANCE_MIN => 1
            return when (priority) {
                Notification.PRIORITY_MAX, Notification.PRIORITY_HIGH -> NotificationManager.IMPORTANCE_HIGH
                Notification.PRIORITY_DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
                Notification.PRIORITY_LOW -> NotificationManager.IMPORTANCE_LOW
                Notification.PRIORITY_MIN -> NotificationManager.IMPORTANCE_MIN
                else -> NotificationManager.IMPORTANCE_MIN
            }
        }

    }
}
