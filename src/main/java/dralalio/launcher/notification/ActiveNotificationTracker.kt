/*
 * Keeps an ordered list of notification items for one package user and picks one selected item
 * from it. Each add, and each remove or clear that changes the list, recomputes the selection
 * through pickBest and isBetter. A winner that is not high priority leaves nothing selected. If
 * the host store has a listener, the change is reported at once; otherwise it is held until
 * flushPending delivers it and resets the pending state.
 */
package dralalio.launcher.notification

import app.launcher.PackageUser

class ActiveNotificationTracker(item: NotificationItem, private val owner: PackageUser, private val host: NotificationGroupStore) {

    /**
     * Sticky while no listener exists: once a selection change is seen it stays true until
     * flushPending resets it.
     */
    private var changed: Boolean = false
    var selected: NotificationItem? = null
        private set
    private var callbackPending: Boolean = false
    val items: MutableList<NotificationItem> = ArrayList(8)

    init {
        add(item)
    }

    private fun updateSelection() {
        val old = selected
        var best: NotificationItem? = pickBest(items)
        if (best != null && !best.isHighPriority()) best = null
        selected = best
        // Identity or isDuplicateOf counts as the same item, so swapping in a duplicate is not
        // reported as a selection change.
        val selectionChanged = !sameItem(best, old)
        val listener = host.getListener()
        if (listener != null) {
            listener.onChanged(owner, selectionChanged)
        } else {
            if (!changed) changed = selectionChanged
            callbackPending = true
        }
    }

    private fun pickBest(list: List<NotificationItem>): NotificationItem? {
        // With zero or one item there is nothing to compare, so the only item, if any, wins.
        if (list.size < 2) {
            return if (list.isNotEmpty()) list[0] else null
        }
        var best: NotificationItem? = null
        var lastGroup: String? = null

        for (i in list.indices) {
            val item = list[i]
            val group = item.group
            // lastGroup is set only for accepted items, so later items of an accepted item's group
            // are skipped. Null groups never match here.
            if (lastGroup != null && lastGroup == group) {
                continue
            }
            if (item.isGrouped()) {
                // A grouped item only counts when at least two more items of its group follow it.
                var count = 0
                for (i2 in i + 1 until list.size) {
                    if (list[i2].group != group) break
                    count++
                }
                // Example: a grouped item followed by two items of its group gives count 2 and is
                // considered; with only one following, it is skipped.
                if (count < 2) continue
            }
            if (best == null || isBetter(item, best)) {
                best = item
            }
            lastGroup = group
        }
        return best
    }

    private fun isBetter(item: NotificationItem, other: NotificationItem): Boolean {
        // A non-dismissed item beats a dismissed one. Next, a grouped item beats an ungrouped one.
        // Otherwise the newer item wins.
        if (item.isDismissed != other.isDismissed) {
            return other.isDismissed
        }
        return if (item.isGrouped() != other.isGrouped()) {
            item.isGrouped()
        } else item.isNewerThan(other)
    }

    private fun sameItem(first: NotificationItem?, second: NotificationItem?): Boolean {
        return first === second || first != null && second != null && first.isDuplicateOf(second)
    }

    fun clearOthers() {
        val current = selected
        // Nothing is dismissed when there is no selection or the selection is itself dismissed.
        if (current != null && !current.isDismissed) {
            for (item in items) {
                if (item !== current) item.markDismissed()
            }
        }
    }

    /**
     * Delivers the combined change flag from updates made while the host had no listener, at most
     * once per pending batch.
     */
    fun flushPending(listener: NotificationGroupStore.GroupListener) {
        if (!callbackPending) {
            return
        }

        listener.onChanged(owner, changed)

        callbackPending = false
        changed = false
    }

    fun clear() {
        if (items.isEmpty()) {
            return
        }
        items.clear()
        updateSelection()
    }

    fun remove(item: NotificationItem): Boolean {
        val remove = items.remove(item)
        if (remove) {
            updateSelection()
        }
        return remove
    }

    fun add(item: NotificationItem): Boolean {
        if (items.isEmpty()) {
            items.add(item)
            updateSelection()
            return true
        }
        // Removing an equal item first makes a re-add move it to its new sorted place. The return
        // value is then false, marking an update rather than a new item.
        val remove = items.remove(item)

        // Insert before the first item that the new one sorts ahead of.
        var insertAt = 0
        // Linear scan: if the new item sorts before none of the others, it is appended at the end.
        while (insertAt < items.size) {
            if (item.sortsBefore(items[insertAt])) {
                break
            }
            insertAt++
        }
        items.add(insertAt, item)
        updateSelection()

        return !remove
    }

    companion object
}
