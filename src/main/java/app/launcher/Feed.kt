package app.launcher

import dralalio.launcher.core.CoreComponent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class Feed(
    manager: FeedManager,
    core: CoreComponent,
    kind: Int,
    id: Int,
    items: List<ItemInfo> = emptyList(),
) : FeedBase(manager, core, kind, id), Iterable<ItemInfo> {

    var items: List<ItemInfo> = items
        private set
    private val itemsHolder = AtomicReference<List<ItemInfo>?>(items)
    private var parentFeeds: List<Feed>? = null

    open val hasItems: Boolean
        get() = items.isNotEmpty()

    open val isSaveEnabled: Boolean
        get() = true

    fun contains(item: ItemInfo): Boolean {
        return items.contains(item)
    }

    override fun iterator(): Iterator<ItemInfo> = items.iterator()

    override fun addItems(items: List<ItemInfo>) {
        val current = this.items
        val filtered = items.filterNot { current.contains(it) }.distinct()
        if (filtered.isEmpty()) return

        filtered.forEach { it.invalidate() }
        val newItems = current + filtered
        storeItems(newItems)

        // kind 0: default feeds notify their change listeners
        if (kind == 0) {
            filtered.forEach { item ->
                getManager().changeListeners.forEach { listener ->
                    if (listener.isAllowed(id)) listener.onItemInserted(id, item)
                }
            }
        }
        notifyParents(filtered)
        save()
    }

    override fun replaceItems(items: List<ItemInfo>) {
        val oldItems = this.items
        val newItems = items.distinct()  // drop duplicates

        newItems.forEach { it.invalidate() }
        storeItems(newItems)

        if (kind == 0) {
            val added = newItems - oldItems
            val removed = oldItems - newItems
            getManager().changeListeners.forEach { listener ->
                if (listener.isAllowed(id)) {
                    listener.onItemsChanged(id, oldItems, items, added, removed)
                }
            }
            notifyParents(added)
        }
        save()
    }

    override fun removeItems(items: List<ItemInfo>, isUserChange: Boolean) {
        val current = this.items
        if (current.isEmpty()) return

        val removed = current.filter { it in items }
        if (removed.isEmpty()) return

        removed.forEach { it.invalidate() }
        val newItems = current.filterNot { it in removed }
        storeItems(newItems)

        if (isUserChange && kind == 0) {
            removed.forEach { item ->
                getManager().changeListeners.forEach { listener ->
                    if (listener.isAllowed(id)) listener.onItemRemoved(id, item)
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

    private fun save() {
        if (!isSaveEnabled) return
        val items = this.items
        val logMessage = "Save feed: $this"
        val id = this.id
        val kind = this.kind
        val scope = getScope()
        scope.launch(Dispatchers.IO) {
            try {
                // stored items must not contain duplicates
                require(items.distinct().size == items.size)
                scope.database.saveDao().saveItems(id, kind, items)
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is Feed && other.id == this.id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        val name = when (kind) {
            0 -> when (id) {
                1 -> "Media"
                2 -> "Imported"
                4 -> "Favorites"
                5 -> "Home widget"
                6 -> "Most used"
                7 -> "Most used blacklist"
                9 -> "Blacklist"
                else -> "DefaultFeed($id)"
            }
            1 -> "ActionFeed($id)"
            2 -> "ContextualFeed($id)"
            3 -> "ActionWidgetFeed($id)"
            else -> "Feed($kind|$id)"
        }
        return "$name: $items"
    }

    fun assignItems(newItems: List<ItemInfo>) {
        storeItems(newItems)
    }

    fun currentItems(): List<ItemInfo> = itemsHolder.get() ?: emptyList()

    fun setParentFeeds(feeds: List<Feed>) {
        this.parentFeeds = feeds
    }
}
