/*
 * Wraps a NotificationItem as a list entry and forwards list events to it. A move requests
 * dismissal, a click opens the notification, and binding draws it. Entries are told apart through
 * isSameNotification. They count as unchanged when isDuplicateOf holds and the action counts
 * match.
 */
package dralalio.launcher.notification

import android.view.View
import app.launcher.FeatureFlags
import app.launcher.ItemActionListener
import app.launcher.ItemAdapter
import app.launcher.ItemDefaults
import app.launcher.BlacklistEntry
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.SdkVersionFlags

/**
 * List item showing a single notification.
 */
class NotificationItem2(
    launcher: LauncherComponent,
    val notification: NotificationItem,

    val group: NotificationStyler,
    val order: Int,
    private val ignoreTap: Boolean,

    private val expanded: Boolean
) :
    BlacklistEntry(launcher, 5, ItemDefaults.defaultState()),
    ItemActionListener {

    override val category get() = app.launcher.ItemCategory.NOTIFICATION
    override val priority get() = order

    /**
     * Clearable notifications get level 3 and all others get 0.
     */
    init {
        if (notification.isClearable()) {
            level = 3
        } else {
            level = 0
        }
    }

    /**
     * The row at dropPosition is refreshed only if requestDismiss returns true.
     */
    override fun onItemMoved(dropPosition: Int, offset: Int) {
        if (notification.requestDismiss(launcher, false)) {
            getPresenter().getAdapter().notifyItemChanged(dropPosition)
        }
    }

    /**
     * Does nothing when ignoreTap is set or the view is null.
     */
    override fun onItemClick(holder: ItemAdapter.BaseViewHolder, view: View?) {
        if (ignoreTap) {
            return
        }
        if (view != null) {
            notification.open(launcher, view)
        }
    }

    /**
     * Equality uses the superclass state and notification only, so group, order and expanded do
     * not affect it.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        if (!super.equals(o)) return false
        val that = o as NotificationItem2
        return notification == that.notification
    }

    override fun hashCode(): Int {
        val result = super.hashCode()
        return 31 * result + notification.hashCode()
    }

    override fun hasSameId(other: BlacklistEntry): Boolean {
        if (this === other) return true
        if (other !is NotificationItem2) return false
        return notification.isSameNotification(other.notification)
    }

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        notification.bind(
            launcher,
            holder as ItemAdapter.ActionsNotificationViewHolder,
            expanded
        )
    }

    override fun hasSameStateAndPosition(other: BlacklistEntry): Boolean {
        // Throws IllegalArgumentException if other is a different entry type.
        require(other is NotificationItem2)
        return notification.isDuplicateOf(other.notification)
            && notification.hasSameActionCounts(other.notification)
    }

    override fun handleTap(holder: ItemAdapter.BaseViewHolder, view: View): Boolean {
        // Returns true after opening the notification only on Android 10 or later with the feature
        // flag on. Otherwise it returns false.
        if (SdkVersionFlags.isAtLeastAndroid10 && FeatureFlags.isTapActionEnabled) {
            notification.open(launcher, view)
            return true
        }
        return false
    }
}
