/*
 * Rebuilds the launcher's stored item list from the installed activities and hands the result to a
 * callback. Construction records timing state, then launches a coroutine that does the database
 * work on the IO dispatcher. That work turns each activity into an entity, clears the session,
 * shortcut, widget, save and item tables, and inserts the new entities. It then returns the items
 * sorted by ratingPrompt. Once that returns, workaround detection and billing setup run before
 * showing the list along with the tracker.
 */
package dralalio.launcher.core

import android.content.pm.LauncherActivityInfo

import app.ActivityKeys
import app.launcher.AppEntityInitializer
import app.launcher.FavoritesCallback
import app.launcher.ErrorReporter
import app.launcher.HiddenItem
import app.launcher.ItemInfo
import app.launcher.ShortcutCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppListInitializer(
    private val app: LauncherComponent,
    private val lockScreen: FavoritesCallback
) {

    private val loader = SystemStateTracker(app)

    init {
        SystemStateTracker.recordUpdateTime(app)
        app.updateChecker.setFirstStartTime(System.currentTimeMillis())

        app.launch {
            val appList = withContext(Dispatchers.IO) {
                loadAppList()
            }
            app.lockScreen.determineUseWorkaroundAutomatically()
            app.billingFlow.onInitialState(app)
            lockScreen.showAppList(appList, loader)
        }
    }

    private fun loadAppList(): List<ItemInfo> {
        val kudu = app.database
        val itemDao = kudu.itemDao()

        val activityKeys = ActivityKeys.loadKeys(app)

        val activities: List<LauncherActivityInfo> = app.preferenceStore2.getActivitiesForPackage()
        val entities = mutableListOf<HiddenItem>()
        val entityInitializer = AppEntityInitializer(app, activityKeys)

        // Positions count only created entities: if the second activity yields null, the third
        // gets position 2.
        var position = 1
        activities.forEach {
            try {
                val entity = entityInitializer.createEntity(it, position, true)
                if (entity != null) {
                    entities.add(entity)
                    position++
                }
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }
        }

        // Each clear has its own try, so one failure does not stop the rest.
        try {
            kudu.sessionDao().clear()
        } catch (e: Exception) {
            ErrorReporter.logException(e)
        }
        try {
            kudu.shortcutDao().clearShortcuts()
        } catch (e: Exception) {
            ErrorReporter.logException(e)
        }
        try {
            kudu.widgetDao().deleteAll()
        } catch (e: Exception) {
            ErrorReporter.logException(e)
        }
        // These share one try: if the save clear throws, items are neither cleared nor reinserted.
        try {
            kudu.saveDao().clearAll()
            itemDao.clearAll()
            itemDao.insertAll(entities)
        } catch (e: Exception) {
            ErrorReporter.logException(e)
        }
        // The result is read from a snapshot taken after the writes, not from entities directly.
        app.ratingPrompt.load(DatabaseSnapshot(app.database))
        return app.ratingPrompt.getSortedItems()
    }
}
