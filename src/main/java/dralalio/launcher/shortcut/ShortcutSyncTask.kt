package dralalio.launcher.shortcut

import app.launcher.EntryKey
import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import app.launcher.ItemKey
import app.launcher.ShortcutCallback
import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brings the Shortcut table in line with the shortcuts that the apps of [changes] publish (LauncherApps,
 * API 25+): new ones are stored, the stored ones updated (the user's label and icon kept), the gone ones
 * removed, and the items that show them follow. [upgrade]: the version upgrade's pass over every app.
 */
class ShortcutSyncTask(
    private val launcher: FullCoreComponent,
    private val source: ShortcutCallback,
    private val changes: List<ItemKey>,
    private val upgrade: Boolean
) {
    init {
        if (!upgrade) launcher.launch { withContext(Dispatchers.IO) { doInBackground() }.dispatchChanges() }
    }

    fun doInBackground(): ItemChangeTracker {
        val tracker = ItemChangeTracker(launcher)
        val dao = launcher.database.shortcutDao()
        val mapper = ShortcutMapper(launcher)
        for (change in changes) {
            val user = launcher.userCache.getUserForSerial(change.serialNumber) ?: continue
            try {
                val stored = dao.getShortcutsByUser(change.serialNumber)
                    .filter { it.packageName == change.packageName && it.type == ShortcutMapper.TYPE_LAUNCHER_API }
                val published = source.queryShortcutsFor(change.packageName, user).map { mapper.fromAppInfo(it, false) }
                for (entity in published) {
                    val old = stored.firstOrNull { it.shortcutId == entity.shortcutId }
                    if (old != null) mapper.copyFields(old, entity)
                    dao.insertShortcut(entity)
                    if (old == null) { // a new row: its item joins the lists
                        entity.id = dao.getIdByPackage(entity.packageName, entity.user) ?: throw IllegalStateException("id is null")
                        tracker.addItem(ShortcutInfo(launcher, entity))
                    }
                    val item = old?.let { launcher.ratingPrompt.getItem(EntryKey(it.id, 2), false) as? ShortcutInfo }
                    if (item != null) tracker.addChange(ItemChangeTracker.ShortcutItemChange(item, entity), entity.label != old.label)
                }
                stored.filter { old -> published.none { it.shortcutId == old.shortcutId } }.forEach {
                    dao.deleteShortcut(it)
                    tracker.removeItem(EntryKey(it.id, 2))
                }
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }
        }
        return tracker
    }
}
