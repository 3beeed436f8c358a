package dralalio.launcher.icon

import app.launcher.AppEntityInitializer
import app.launcher.AppItem
import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import app.launcher.ItemInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gives an app the icon that the user chose ([source]; null for the app's own) and stores it on
 * the app's row; the home screen shows it at once.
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
                if (AppEntityInitializer(core).applyCustomIcon(info, entry, source)) {
                    dao.updateEntry(entry)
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
