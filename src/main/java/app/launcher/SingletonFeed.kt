/*
 * Holds at most one ItemInfo for a feed slot and keeps it in line with add, remove and replace
 * events. Every change goes through replace, which updates current, notifies listeners in order on
 * the calling thread, then launches a background save. addItems fills only an empty slot, while
 * replaceItems always overwrites it.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SingletonFeed(
    manager: FeedManager,
    coreComponent: CoreComponent,
    index: Int,
    type: Int
) : FeedBase(manager, coreComponent, index, type) {
    private val listeners = ArrayList<Listener>()
    var current: ItemInfo? = null

    override fun removeItems(items: List<ItemInfo>, isUserChange: Boolean) {
        val current = current
        // Only removing the held item clears the slot; other removals are ignored.
        if (current != null && items.contains(current)) {
            replace(null)
        }
    }

    override fun addItems(items: List<ItemInfo>) {
        // Add and replace each accept exactly one item; an empty list or two items makes check
        // throw IllegalStateException.
        check(items.size == 1)
        val current = current
        if (current == null) {
            replace(items.single())
        }
    }

    override fun replaceItems(items: List<ItemInfo>) {
        check(items.size == 1)
        replace(items.single())
    }

    fun replace(entry: ItemInfo?) {
        val old = current
        // An equal entry returns early, so no listener runs and no save starts.
        if (current == entry) {
            return
        }
        // A null entry clears the slot and skips requirePersistable.
        entry?.requirePersistable()

        current = entry

        for (listener in listeners) {
            listener.onFeedChanged(index, old, entry)
        }

        // Persist the new entry in the background.
        val entryToSave = current
        getCoreComponent().launch {
            saveFeed(entryToSave)
        }
    }

    override val hasItems: Boolean
        get() = current != null

    fun isLoaded() = hasItems

    private suspend fun saveFeed(entry: ItemInfo?) {
        withContext(Dispatchers.IO) {
            try {
                getCoreComponent().database.saveDao().save(index, level, entry)
            } catch (e: Exception) {
                ErrorReporter.reportException(e)
            }
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onFeedChanged(feedType: Int, oldEntry: ItemInfo?, newEntry: ItemInfo?)
    }
}
