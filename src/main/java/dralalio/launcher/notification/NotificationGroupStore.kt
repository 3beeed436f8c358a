/*
 * Keeps one ActiveNotificationTracker per PackageUser and routes each added or removed
 * NotificationItem to the tracker stored under the item's notificationHelper key. The first item
 * for a key creates a tracker, which is handed the store itself, and the listener is told that key
 * became active. Later items for that key join the existing tracker. Setting a non-null listener
 * makes every stored tracker flush its pending changes to it.
 */
package dralalio.launcher.notification

import app.launcher.PackageUser

/**
 * Holds notification groups keyed by PackageUser and hands the current listener
 * to every group.
 */
class NotificationGroupStore {

    interface GroupListener {
        fun onChanged(key: PackageUser, active: Boolean)
    }

    private val entries = HashMap<PackageUser, ActiveNotificationTracker>()
    private var listener: GroupListener? = null

    val groups: Collection<ActiveNotificationTracker>
        get() = entries.values

    val keys: Set<PackageUser>
        get() = entries.keys

    fun getGroup(key: PackageUser): ActiveNotificationTracker? = entries[key]

    fun getListener(): GroupListener? = listener

    /**
     * A null listener only detaches the current one; trackers are flushed only when a non-null
     * listener is set.
     */
    fun setListener(listener: GroupListener?) {
        this.listener = listener
        if (listener != null) {
            for (group in entries.values) {
                group.flushPending(listener)
            }
        }
    }

    fun add(item: NotificationItem) {
        addToGroup(item.notificationHelper, item)
    }

    fun remove(item: NotificationItem) {
        removeFromGroup(item.notificationHelper, item)
    }

    fun flushAll() {
        // Looking each key up again inside the loop never changes the map, so iterating its live
        // key set here is allowed.
        for (key in entries.keys) {
            entries[key]?.clear()
        }
    }

    private fun addToGroup(key: PackageUser, item: NotificationItem) {
        val group = entries[key]
        if (group != null) {
            group.add(item)
        } else {
            // The first item goes into the tracker's constructor, so add is not called for it.
            entries[key] = ActiveNotificationTracker(item, key, this)
            listener?.onChanged(key, true) // the new group told its listener before it was stored here
        }
    }

    private fun removeFromGroup(key: PackageUser, item: NotificationItem) {
        val group = entries[key]
        if (group != null && group.remove(item) && group.items.isEmpty()) {
        }
    }
}
