/*
 * Pinning rewrites the stored shortcut row with its secondary flag set and records the item as
 * added; unpinning clears the item's session, saved and shortcut rows and records its removal.
 */
package dralalio.launcher.shortcut

import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker

/**
 * Updates the shortcut database to reflect a pinned/unpinned state change.
 * Returns an [ItemChangeTracker] that records the changes.
 */
internal suspend fun updateShortcutDatabase(
    manager: ShortcutManager,
    launcherItem: ShortcutInfo,
    isPinned: Boolean
): ItemChangeTracker {
    val context = manager.getLauncher()
    val tracker = ItemChangeTracker(context)
    val mapper = ShortcutMapper(context)
    val db = context.database.shortcutDao()

    try {
        when {
            isPinned -> {
                // If no stored row exists for the item's id, the tracker is returned empty and
                // nothing is written.
                val entity = db.getShortcutAt(launcherItem.info.id)
                    ?: return tracker
                mapper.setSecondaryFlag(entity, isPinned)
                db.insertShortcut(entity)
                tracker.addItem(launcherItem)
            }
            else -> {
                val key = launcherItem.info
                val dataManager = context.database
                dataManager.sessionDao().removeSession(key.id, key.type)
                dataManager.saveDao().removeItem(key.id, 2)
                db.removeShortcutsForUser(key.id)
                tracker.removeItem(key)
            }
        }
    } catch (e: Exception) {
        // Failures are reported, not rethrown, so the pinned-state coroutine still dispatches
        // whatever the tracker recorded before the failure.
        ErrorReporter.reportException(e)
    }

    return tracker
}
