package dralalio.launcher.widget

import dralalio.launcher.dialog.ActionSheetDialog
import android.app.Activity
import android.appwidget.AppWidgetProviderInfo
import app.launcher.ItemChangeTracker
import app.launcher.ItemInfo
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetManager {
    private suspend fun requestCreateWidget(item: ItemInfo?, info: AppWidgetProviderInfo) {
        if (item == null) {
            requestWidget(info, prefs.feed)
        } else {
            val feed = withContext(Dispatchers.IO) {
                prefs.markLoaded(item.entryKey, false)
            }
            requestWidget(info, feed ?: prefs.feed)
        }
    }

    // Drops the widget currently held by the item's parent cell, then builds and tracks the new cell.
    private inner class CreateItemInfoLambda(
        private val item: ItemInfo,
        private val info: AppWidgetProviderInfo,
        private val category: Int,
        private val tracker: ItemChangeTracker
    ) : suspend (CoroutineScope) -> ResizableWidgetCell {
        override suspend fun invoke(scope: CoroutineScope): ResizableWidgetCell {
            val parent = item.parent
            if (parent is ResizableWidgetCell) {
                val entryKey = parent.entryKey
                tracker.markHidden(entryKey)
                val db = app.database
                db.widgetDao.delete(entryKey.id)
                db.sessionDao.update(entryKey.id, 1)
            }
            val external = !(item.type == 5 && item.position == 0)
            return ResizableWidgetCell(
                app,
                ActionSheetDialog(app).buildConfig(
                    info, category, external,
                    if (external) 128 else 0
                )
            ).also(tracker::add)
        }
    }

    private class ReplaceFavoritesDialogAction(
        val request: WidgetRequest,
        val manager: WidgetManager,
        val activity: Activity
    ) : (ActionDialog.Builder) -> Unit {
        override fun invoke(builder: ActionDialog.Builder) {
            configureReplaceDialog(builder)
        }

        fun configureReplaceDialog(builder: ActionDialog.Builder) {
            with(builder) {
                setHeader(R.string.widget_replacement_dialog_header)
                setTitle(R.string.widget_replacement_dialog_message)
                addPrimaryAction(R.string.widget_replacement_yes) { _, _ ->
                    manager.requestWidget(
                        request.providerInfo, request.options, request.allowConfigure, false,
                        request.callback, activity = activity
                    )
                }
                addNegativeAction(R.string.widget_replacement_no)
            }
        }
    }
}
