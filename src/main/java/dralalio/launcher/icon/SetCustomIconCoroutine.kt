package dralalio.launcher.icon

import app.launcher.AppEntityInitializer
import app.launcher.AppItem
import app.launcher.EntryKey
import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import app.launcher.ItemInfo
import dralalio.launcher.util.CustomIconUploadScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gives an app the icon that the user chose ([source]; null for the app's own) and stores it on
 * the app's row and in the CustomIcon table (null removes it there); the home screen shows it at once.
 */
class SetCustomIconCoroutine(
    private val chooser: IconPackChooser,
    private val source: IconSource2?,
    private val item: ItemInfo
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val app = item as? AppItem ?: return
        val core = chooser.host
        val tracker = withContext(Dispatchers.IO) {
            val tracker = ItemChangeTracker(core)
            try {
                val dao = core.database.itemDao()
                val entry = dao.getEntry(app.info.id) ?: return@withContext tracker
                val info = core.preferenceStore2.findActivityInfo(app.appInfo) ?: return@withContext tracker
                val initializer = AppEntityInitializer(core)
                if (initializer.applyCustomIcon(info, entry, source)) {
                    dao.updateEntry(entry)
                    // The CustomIcon table keeps the chosen icon under the launcher's icon pack (icon reloads read it there)
                    val key = EntryKey(entry.version, 0)
                    val launcherPack = initializer.iconPackName
                    core.database.iconDao().logError(key, launcherPack)
                    if (source != null) {
                        core.database.iconDao().addRecord(key, source.label, (source as? IconEntry)?.source?.resourceName ?: "", entry.iconBytes, 0, launcherPack)
                        CustomIconUploadScheduler.enqueue(core.context)
                    }
                    tracker.addChange(ItemChangeTracker.AppItemChange(app, entry), true)
                }
            } catch (e: Exception) {
                ErrorReporter.reportException(e)
            }
            tracker
        }
        tracker.dispatchChanges()
    }
}
