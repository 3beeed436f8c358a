package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import app.launcher.ItemChangeTracker
import app.launcher.SingletonFeed
import app.launcher.logError
import dralalio.launcher.util.EntityException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetManager {

    private fun CoroutineScope.completeAddWidget(
        feed: SingletonFeed,
        info: AppWidgetProviderInfo,
        widgetId: Int,
        configureCallback: ConfigureCallback?,
    ) {
        launch {
            try {
                val itemTracker = ItemChangeTracker(app.itemStore)
                val cellWithWidget = withContext(Dispatchers.IO) {
                    val cellWithSpan = app.widgetFactory.createItemInfo(info) as ResizableWidgetCell
                    itemTracker.recordItemAddition(cellWithSpan)
                    cellWithSpan
                }
                itemTracker.dispatchChanges()
                feed.replace(cellWithWidget)
                app.database.saveChanges()
                configureCallback?.onConfigured(widgetId)
            } catch (e: EntityException) {
                logError(e, logTag)
            }
        }
    }
}
