package dralalio.launcher.shortcut

import app.launcher.ItemKey
import app.launcher.ShortcutCallback
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.UniqueArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A helper class to detect changes in shortcuts.
 *
 * This class compares the currently pinned shortcuts with the cached ones in the database to
 * identify packages that have changes. It runs asynchronously and notifies a listener when updates
 * are pending.
 *
 * @property repository The component used to reach the shortcut dao.
 * @property listener The listener to receive updates on changed packages.
 * @property shortcutSource The source of the currently pinned shortcuts.
 */
class CheckShortcutsChangedTask(
    private val repository: CoreComponent,
    val listener: ShortcutCallback.BatchListener,
    private val shortcutSource: ShortcutCallback,
) {

    /**
     * The check starts as soon as the object is built, in the repository's coroutine scope; no Job
     * is kept, so this class cannot cancel it.
     */
    init {
        repository.launch {
            // Database and shortcut reads run on IO; the listener is then called back on the
            // scope's own dispatcher.
            val updatedPackages = withContext(Dispatchers.IO) {
                computeChangedPackageUsers()
            }
            // Listener is only called when at least one package differs.
            if (!updatedPackages.isEmpty()) {
                listener.onPendingUpdate(updatedPackages)
            }
        }
    }

    /**
     * Computes the list of packages that have changed based on a diff between the cached and pinned
     * shortcuts.
     *
     * @return A list of [ItemKey] objects representing changed packages.
     */
    fun computeChangedPackageUsers(): UniqueArrayList<ItemKey> {
        val dao = repository.database.shortcutDao()
        val result = UniqueArrayList<ItemKey>()
        var changed: MutableList<ShortcutInfo3> = ArrayList()
        var cached: MutableList<ShortcutInfo3> = ArrayList(dao.getAllShortcuts().map { CachedShortcutItem(it.type, it.shortcutId, it.timeStamp, it.packageName, it.user, it.flags, it.rank.toLong()) }); // Cached
        // Copied because matched entries are removed below; the source list is left untouched.
        val pinned = ArrayList(shortcutSource.allPinnedShortcuts); // Pinned

        for (cachedInfo in cached) {
            var found = -1;
            for ((index, pinnedInfo) in pinned.withIndex()) {
                // A match needs equal key, package and lastUsed; rank alone is then compared.
                if (cachedInfo.key != pinnedInfo.key || cachedInfo.getPackage() != pinnedInfo.getPackage() ||
                    cachedInfo.lastUsed != pinnedInfo.lastUsed
                ) {
                    continue
                }
                found = index;
                if (cachedInfo.rank != pinnedInfo.rank) {
                    changed.add(pinnedInfo);
                }
                break
            }
            // Each pinned entry can match only once. E.g. cached A(rank 1), B; pinned A(rank 2), C
            // gives changed = A, B, C.
            if (found >= 0) {
                pinned.removeAt(found);
            } else {
                changed.add(cachedInfo);
            }
        }
        // Leftovers matched no cached entry.
        if (!pinned.isEmpty()) {
            changed.addAll(pinned);
        }
        for (shortcutInfo3 in changed) {
            result.add(ItemKey(shortcutInfo3.getPackage(), shortcutInfo3.lastUsed));
        }
        return result
    }
}
