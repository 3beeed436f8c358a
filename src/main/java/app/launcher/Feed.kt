/*
 * Keeps a feed's ordered, duplicate-free list of items and a second copy in an atomic reference
 * that currentItems reads. Adding, replacing and removing items all invalidate the affected items,
 * swap in a new list through storeItems, notify the manager's change listeners when level is 0,
 * and persist through save. Items added to a feed are then removed from its parent feeds through
 * propagateChange. Equality and hashing depend only on index.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class Feed(
    manager: FeedManager,
    core: CoreComponent,
    id: Int,
    kind: Int,
    items: List<ItemInfo> = emptyList(),
) : FeedBase(manager, core, id, kind), Iterable<ItemInfo> {

    /**
     * The list is replaced whole on each change, never mutated, so iterators and snapshots taken
     * earlier do not change.
     */
    var items: List<ItemInfo> = items
        private set
    /**
     * storeItems writes this and items together.
     */
    private val itemsHolder = AtomicReference<List<ItemInfo>?>(items)
    /**
     * Stays null until setParentFeeds is called, and then notifyParents does nothing.
     */
    private var parentFeeds: List<Feed>? = null

    override val hasItems: Boolean
        get() = items.isNotEmpty()

    open val isSaveEnabled: Boolean
        get() = true

    fun matches(item: ItemInfo) = contains(item)

    fun add(item: ItemInfo) = addItems(listOf(item))

    fun remove(item: ItemInfo) = removeItems(listOf(item), true)

    fun contains(item: ItemInfo): Boolean {
        return items.contains(item)
    }

    override fun iterator(): Iterator<ItemInfo> = items.iterator()

    override fun addItems(items: List<ItemInfo>) {
        val current = this.items
        // For example, current [a, b] and argument [b, c, c] give [c], so the new list is [a, b,
        // c].
        val filtered = items.filterNot { current.contains(it) }.distinct()
        if (filtered.isEmpty()) return

        filtered.forEach { it.invalidate() }
        val newItems = current + filtered
        storeItems(newItems)

        // level 0: default feeds notify their change listeners
        if (level == 0) {
            // Each new item produces one onItemInserted call per allowed listener.
            filtered.forEach { item ->
                getManager().changeListeners.forEach { listener ->
                    if (listener.isAllowed(index)) listener.onItemInserted(index, item)
                }
            }
        }
        // Each parent removes these items with isUserChange true, then saves.
        notifyParents(filtered)
        save()
    }

    override fun replaceItems(items: List<ItemInfo>) {
        val oldItems = this.items
        // distinct keeps the first occurrence of each item, in its original order.
        val newItems = items.distinct()  // drop duplicates

        newItems.forEach { it.invalidate() }
        storeItems(newItems)

        if (level == 0) {
            // These are list differences: old [a, b] and new [b, c] give added [c] and removed
            // [a].
            val added = newItems - oldItems
            val removed = oldItems - newItems
            getManager().changeListeners.forEach { listener ->
                if (listener.isAllowed(index)) {
                    listener.onItemsChanged(index, oldItems, items, added, removed)
                }
            }
            notifyParents(added)
        }
        save()
    }

    override fun removeItems(items: List<ItemInfo>, isUserChange: Boolean) {
        val current = this.items
        if (current.isEmpty()) return

        // removed follows the order of current; argument items not in this feed are ignored.
        val removed = current.filter { it in items }
        if (removed.isEmpty()) return

        removed.forEach { it.invalidate() }
        val newItems = current.filterNot { it in removed }
        storeItems(newItems)

        // Removal events are sent only for user changes at level 0; removals caused by a child
        // feed's additions also pass true.
        if (isUserChange && level == 0) {
            removed.forEach { item ->
                getManager().changeListeners.forEach { listener ->
                    if (listener.isAllowed(index)) listener.onItemRemoved(index, item)
                }
            }
        }
        save()
    }

    fun indexOfItem(item: ItemInfo): Int {
        return items.indexOf(item)
    }

    private fun storeItems(newItems: List<ItemInfo>) {
        items = newItems
        itemsHolder.set(newItems)
    }

    private fun notifyParents(newItems: List<ItemInfo>) {
        parentFeeds?.forEach { parent -> parent.propagateChange(newItems) }
    }

    /** A feed below this one gained [newItems]: they leave this one (an item stands in one of them at a time). */
    private fun propagateChange(newItems: List<ItemInfo>) = removeItems(newItems, true)

    private fun save() {
        if (!isSaveEnabled) return
        // These values are captured on the calling thread, so the coroutine saves this snapshot
        // even if the feed changes before it runs.
        val items = this.items
        val logMessage = "Save feed: $this"
        val index = this.index
        val level = this.level
        val scope = getCoreComponent()
        scope.launch(Dispatchers.IO) {
            try {
                // stored items must not contain duplicates
                require(items.distinct().size == items.size)
                scope.database.saveDao().saveItems(index, level, items)
            } catch (e: Exception) {
                // Database errors and a failed require are reported here, not thrown to the
                // caller.
                ErrorReporter.recordException(e)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two feeds at different levels with the same index compare equal.
        return other is Feed && other.index == this.index
    }

    override fun hashCode(): Int {
        return index
    }

    override fun toString(): String {
        val name = when (level) {
            0 -> when (index) {
                1 -> "Media"
                2 -> "Imported"
                4 -> "Favorites"
                5 -> "Home widget"
                6 -> "Most used"
                7 -> "Most used blacklist"
                9 -> "Blacklist"
                else -> "DefaultFeed($index)"
            }
            1 -> "ActionFeed($index)"
            2 -> "ContextualFeed($index)"
            3 -> "ActionWidgetFeed($index)"
            else -> "Feed($level|$index)"
        }
        return "$name: $items"
    }

    fun assignItems(newItems: List<ItemInfo>) {
        // This only swaps the list: no invalidation, listeners, parent updates or save.
        storeItems(newItems)
    }

    /**
     * A null argument clears the feed through replaceItems, with change events and a save.
     */
    fun saveItems(items: List<ItemInfo>?) = replaceItems(items.orEmpty())

    /**
     * Returns an empty list if the holder holds null.
     */
    fun currentItems(): List<ItemInfo> = itemsHolder.get() ?: emptyList()

    fun setParentFeeds(feeds: List<Feed>) {
        this.parentFeeds = feeds
    }
}
