/*
 * Starts its work as soon as it is built: the init block launches on the core's scope, runs the
 * database pass on the IO dispatcher, then dispatches the collected changes. For each package key,
 * every stored entry with that package name and serial number is deleted, archived or hidden
 * according to the change action, and ADD leaves entries alone. Entries that are not deleted also
 * have their running AppItem, if any, recorded as a change.
 */
package app.launcher

import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Applies packages that went away to the stored apps: removed ones are deleted, disabled ones
 * (on storage that is not mounted) are archived, suspended ones are hidden.
 */
internal class RemovePackagesTask(
    private val core: FullCoreComponent,
    private val packages: List<ItemKey>,
    private val change: ShortcutCallback.ChangeAction
) {
    init {
        core.launch {
            // dispatchChanges runs only after withContext returns, once every database write is
            // done, back in the launching coroutine's context.
            withContext(Dispatchers.IO) { apply() }.dispatchChanges()
        }
    }

    private fun apply(): ItemChangeTracker {
        val dao = core.database.itemDao()
        val tracker = ItemChangeTracker(core)
        val initializer = AppEntityInitializer(core)
        for (key in packages) {
            for (entry in dao.findEntries(key.packageName, key.serialNumber)) {
                when (change) {
                    ShortcutCallback.ChangeAction.REMOVE_DELETE -> {
                        dao.deleteEntry(entry)
                        // Deleted rows are reported as removals under EntryKey(version, 0) and
                        // skip the AppItem update below, as no stored entry remains.
                        tracker.removeItem(EntryKey(entry.version, 0))
                    }
                    // Archiving and hiding only set a flag, so the row is updated in place rather
                    // than removed.
                    ShortcutCallback.ChangeAction.REMOVE_DISABLE -> {
                        initializer.setArchived(entry, true)
                        dao.updateEntry(entry)
                    }
                    ShortcutCallback.ChangeAction.REMOVE_HIDE -> {
                        initializer.setHidden(entry, true)
                        dao.updateEntry(entry)
                    }
                    ShortcutCallback.ChangeAction.ADD -> Unit
                }
                // the running lists follow the stored flags
                if (change != ShortcutCallback.ChangeAction.REMOVE_DELETE) {
                    (core.ratingPrompt.getItem(EntryKey(entry.version, 0), false) as? AppItem)
                        ?.let { tracker.addChange(ItemChangeTracker.AppItemChange(it, entry), true) }
                }
            }
        }
        return tracker
    }
}
