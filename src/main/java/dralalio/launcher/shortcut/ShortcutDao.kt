/*
 * Declares the storage operations for shortcut entries; updateUsage is the only member with a
 * body, and it works solely by calling updateRank once per usage entry, so implementations supply
 * every other operation.
 */
package dralalio.launcher.shortcut

import app.launcher.MostUsedApps

interface ShortcutDao {

    fun insertShortcuts(shortcuts: List<ShortcutEntity>)

    fun deleteShortcut(shortcut: ShortcutEntity)


    fun deleteShortcutIds(ids: IntArray)

    fun updateShortcuts(shortcuts: List<ShortcutEntity>)

    fun insertShortcut(shortcut: ShortcutEntity)

    fun removeShortcut(shortcut: ShortcutEntity)

    // Stores each entry's tier as the rank of its key index; every key must be of type 2.
    fun updateUsage(usage: List<MostUsedApps.UsageEntry>) {
        // An empty list makes no updateRank calls.
        for (entry in usage) {
            val key = entry.app.info
            // check throws IllegalStateException on a mismatch, and ranks already written for
            // earlier entries in the list stay written.
            check(key.type == 2)
            // The key id goes in as oldRank and the tier as newRank, so an entry with id 5 and
            // tier 3 calls updateRank(5, 3).
            updateRank(key.id, entry.tier)
        }
    }

    fun updateRank(oldRank: Int, newRank: Int)

    fun deleteIds(ids: List<Int>)

    fun findShortcutId(packageName: String, className: String, userSerial: Long): Int?

    fun getShortcutsByUser(userSerial: Long): List<ShortcutEntity>

    fun getShortcutsForPackage(packageName: String, userSerial: Long): List<CachedShortcutItem>

    fun getMaxIdForUser(userSerial: Long): Int?

    fun getIdsForPackage(packageName: String, userSerial: Long): IntArray

    fun removeShortcutsForUser(userId: Int)

    fun getAllShortcuts(): List<ShortcutEntity>

    fun clearShortcuts()

    fun getIdsForUser(userId: Int): List<Int>

    fun getPinnedShortcuts(): List<ShortcutEntity>

    fun getManifestShortcuts(): List<ShortcutEntity>

    fun getDynamicShortcuts(): List<ShortcutEntity>

    fun getShortcutAt(index: Int): ShortcutEntity

    fun getIdByPackage(packageName: String, profileId: Long): Int?

    fun queryShortcuts(packageName: String, className: String, userSerial: Long): List<ShortcutEntity>

    fun getShortcutsByComponent(packageName: String, className: String, userSerial: Long): List<ShortcutEntity>

    fun getShortcut(packageName: String, className: String, userSerial: Long): ShortcutEntity?
}
