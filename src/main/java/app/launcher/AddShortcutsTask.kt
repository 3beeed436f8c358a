/*
 * Reconciles the saved app entries for a list of package and user pairs with the activities
 * currently listed for them, then refreshes each app's stored shortcuts. Constructing the class
 * starts the work: init runs doInBackground on the Default dispatcher and calls dispatchChanges on
 * the returned tracker after withContext returns. doInBackground first deletes entries that no
 * longer match a listed activity, then updates or inserts one entry per activity and calls
 * insertShortcuts for each. All changes collect in one ItemChangeTracker, and a failing item is
 * logged and skipped.
 */
package app.launcher

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.savesystem.Database
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.shortcut.UserProfiles
import dralalio.launcher.shortcut.ShortcutInfo
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("NewApi")
internal class AddShortcutsTask(
    private val context: FullCoreComponent,
    private val activityLister: ShortcutCallback,
    private val packageUsers: List<ItemKey>
) {
    private val database: Database = context.database

    init {
        context.launch {
            withContext(Dispatchers.Default) { doInBackground() }.dispatchChanges()
        }
    }

    private fun insertShortcuts(tracker: ItemChangeTracker, entry: HiddenItem) {
        // Shortcut lookups are skipped entirely below API 25, so on older devices only app entries
        // are reconciled.
        if (!SdkVersionFlags.isAtLeastNougatMr1) {
            return
        }

        val shortcutInfo = UserProfiles.getShortcutsForUser(context, ComponentName(entry.packageName, entry.className))
        val dao = database.shortcutDao()

        if (shortcutInfo.isEmpty()) {
            return
        }

        val mapper = ShortcutMapper(context)

        for (info in shortcutInfo) {
            try {
                val shortcut = mapper.fromAppInfo(info, false)
                val existing = dao.getShortcut(shortcut.packageName, shortcut.shortcutId, shortcut.user)

                // A stored match has its fields copied onto the freshly mapped shortcut before the
                // update, and a changed label marks the change as visible.
                if (existing != null) {
                    mapper.copyFields(existing, shortcut)
                    dao.updateShortcuts(listOf(shortcut))

                    // The database update above has already happened, so a missing or non-shortcut
                    // live item only skips change tracking.
                    val item = context.ratingPrompt.getItem(EntryKey(existing.id, 2), false) as? ShortcutInfo ?: continue
                    tracker.addChange(ItemChangeTracker.ShortcutItemChange(item, shortcut), shortcut.label != existing.label)
                } else {
                    dao.removeShortcut(shortcut)
                }
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }
        }
    }

    private suspend fun doInBackground(): ItemChangeTracker {
        val dao = database.itemDao()
        val changes = ItemChangeTracker(context)
        val packageUserIds = mutableListOf<Int>()
        val activityListers = mutableListOf<LauncherActivityInfo>()

        for (packageUser in packageUsers) {
            val userHandle = context.userCache.getUserForSerial(packageUser.serialNumber)
            // An unknown serial gives an empty activity list, so every saved entry for that
            // package and user is treated as stale and deleted.
            val activityList = if (userHandle == null) emptyList() else activityLister.getActivityList(packageUser.packageName, userHandle)
            activityListers.addAll(activityList)

            val launchers = activityList.map { ComponentKey(it) }

            for (entry in dao.findEntries(packageUser.packageName, packageUser.serialNumber)) {
                // An entry survives only if its component and resolved user match a listed
                // activity; for example, an entry for a renamed activity class is not found and
                // its id is queued for deletion.
                if (ComponentKey(ComponentName(entry.packageName, entry.className), context.userCache.getUserForSerial(entry.user)) !in launchers) {
                    // version serves as the row id here, matching the value assigned after
                    // insertion below.
                    packageUserIds.add(entry.version)
                }
            }
        }

        if (packageUserIds.isNotEmpty()) {
            val sessionEntries = packageUserIds.map { EntryKey(it, 0) }

            // Each deletion has its own try block, so a failure in one store still lets the others
            // and the tracker removal run.
            try {
                dao.deleteIds(packageUserIds.toIntArray())
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }

            try {
                database.sessionDao().deleteSessions(sessionEntries)
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }

            try {
                database.saveDao().removeItems(sessionEntries.map { it.id }, 0)
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }

            changes.removeItems(sessionEntries)
        }

        val appEntity = AppEntityInitializer(context)

        for (info in activityListers) {
            try {
                val key = AppKey(
                    userProfiles = context.userCache,
                    launcherInfo = info
                )
                val existing = dao.findEntryByKey(key.name, key.key, key.user)
                // An existing entry is refreshed in place, keeping its id; otherwise a new entity
                // is built.
                val entry = existing?.also { appEntity.refreshIcon(info, it) } ?: appEntity.createEntity(info, 0, true)

                if (existing != null) {
                    dao.updateEntry(entry)
                    val item = context.ratingPrompt.getItem(EntryKey(entry.version, 0), false) as? AppItem
                    if (item != null) {
                        // any of the 0x300 flag bits on the old entry also marks the change as visible
                        val flagged = (existing.flags and 0x300) != 0
                        changes.addChange(ItemChangeTracker.AppItemChange(item, entry), flagged)
                    } else {
                        // The entry is stored but has no live item, so it is reported as an added
                        // item.
                        changes.addItem(AppItem(context, AppInfo(entry)))
                    }
                } else {
                    dao.insertEntry(entry)
                    // The id is read back by key and copied into version before the AppItem is
                    // built, so the item's key matches later lookups and deletions.
                    val id = dao.findIdByKey(entry.packageName, entry.className, entry.user)
                        ?: throw RuntimeException("id was not updated")
                    entry.version = id
                    changes.addItem(AppItem(context, AppInfo(entry)))
                }

                // Shortcuts are refreshed for both inserted and updated entries, after the entry's
                // id is settled.
                insertShortcuts(changes, entry)
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }
        }

        return changes
    }
}
