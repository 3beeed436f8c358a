/*
 * Collects item additions, updates and removals against a WorkspaceModel and publishes them as one
 * batch. Adds and removes reach the model at once and are recorded. Updates are queued as
 * ItemChange objects that are not applied until dispatchChanges. That call runs the queued
 * changes, calls invalidateSorted when the changed flag is set, then reports the three lists to
 * the model.
 */
package app.launcher

import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.shortcut.ShortcutEntity
import dralalio.launcher.shortcut.ShortcutInfo
import dralalio.launcher.widget.ResizableWidgetCell
import dralalio.launcher.widget.WidgetInfo

class ItemChangeTracker(private val notifier: WorkspaceModel) {

    /**
     * A pending update for one item; each subclass checks at construction that the item and its
     * new data share an id, and throws IllegalArgumentException if they don't.
     */
    abstract class ItemChange {

        abstract val item: ItemInfo

        abstract fun apply()
    }

    class WidgetItemChange(private val widget: ResizableWidgetCell, private val info: WidgetInfo) : ItemChange() {

        init {
            if (widget.info.id != info.widgetId) {
                throw IllegalArgumentException("id doesn't match: ${widget.info.id} vs ${info.widgetId}")
            }
        }

        override val item: ItemInfo
            get() = widget

        override fun apply() {
            widget.applyWidgetInfo(info)
        }
    }

    class ShortcutItemChange(private val shortcutItem: ShortcutInfo, private val shortcutInfo: ShortcutEntity) : ItemChange() {

        init {
            if (shortcutItem.info.id != shortcutInfo.id) {
                throw IllegalArgumentException("id doesn't match: ${shortcutItem.info.id} vs ${shortcutInfo.id}")
            }
        }

        override val item: ItemInfo
            get() = shortcutItem

        override fun apply() {
            shortcutItem.loadFromData(shortcutInfo)
        }
    }

    class AppItemChange(private val appItem: AppItem, private val appInfo: AppInfo) : ItemChange() {

        /**
         * Wraps the hidden item in an AppInfo, so the same id check and bind apply.
         */
        constructor(appItem: AppItem, hiddenItem: HiddenItem) : this(appItem, AppInfo(hiddenItem))

        init {
            if (appItem.info.id != appInfo.appId) {
                throw IllegalArgumentException("id doesn't match: ${appItem.info.id} vs ${appInfo.appId}")
            }
        }

        override val item: ItemInfo
            get() = appItem

        override fun apply() {
            appItem.bindInfo(appInfo)
        }
    }

    private val added = ArrayList<ItemInfo>()
    internal val updated = ArrayList<ItemInfo>()
    private val removed = ArrayList<ItemInfo>()

    /**
     * Set by every add or remove, but by addChange only when markChanged is true; decides whether
     * dispatchChanges calls invalidateSorted.
     */
    var changed = false
    private val changes: MutableList<ItemChange> = ArrayList()

    fun removeItems(list: List<EntryKey>) {
        // Resolved before the model removes them, so the removed list records the items
        // themselves.
        val items = notifier.resolveItems(list, false)
        removed.addAll(items)
        notifier.removeItems(list)
        this.changed = true
    }

    fun addChange(change: ItemChange, markChanged: Boolean) {
        changes.add(change)
        updated.add(change.item)
        if (!changed && markChanged) {
            changed = true
        }
    }

    fun dispatchChanges() {
        val message = "Item info changed. Added: $added Updated: $updated Removed: $removed"
        // Returns without applying queued changes only when all three lists are empty; addChange
        // always records to updated, so any queued change gets past this check.
        if (added.isEmpty() && updated.isEmpty() && removed.isEmpty()) {
            return
        }
        for (change in changes) {
            change.apply()
        }
        if (changed) {
            notifier.invalidateSorted()
        }
        notifier.notifyItemsChanged(added, updated, removed)
    }

    fun addItem(entry: ItemInfo) {
        entry.requirePersistable()
        notifier.addItem(entry)
        added.add(entry)
        changed = true
    }

    fun removeItem(key: EntryKey) {
        val entry = notifier.getItem(key, false)
        // A key with no current item is still deleted and still sets changed, but adds nothing to
        // removed.
        if (entry != null) {
            removed.add(entry)
        }
        notifier.deleteItem(key)
        changed = true
    }

    constructor(base: FullCoreComponent) : this(base.ratingPrompt)
}
