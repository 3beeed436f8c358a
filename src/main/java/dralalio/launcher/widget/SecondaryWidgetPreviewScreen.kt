/*
 * Builds a preview page for one app's widget providers. The suspend method assembles a
 * SectionFactory off the caller's thread, adding an AppListAdapter first and then one
 * WidgetSecondaryPreview per provider in list order. It then applies the resulting items and
 * sections back on the caller's context.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.widget.BasePreviewScreen
import app.launcher.PageType
import app.launcher.AppListAdapter
import app.launcher.ItemFlags
import app.launcher.ItemInfo
import dralalio.launcher.widget.WidgetPreviewItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

typealias BasePreviewScreen = app.launcher.AbstractLauncherItem
/**
 * Nullable, so previewItem and previewId may be null.
 */
typealias WidgetPreviewItem = ItemInfo?
typealias PreviewEntry = SecondaryWidgetPreviewScreen
/** One app's widgets, when it has more than one. */
typealias WidgetGroup = SecondaryWidgetPreviewScreen

class SecondaryWidgetPreviewScreen(
    component: LauncherComponent,
    val previewItem: WidgetPreviewItem,
    private val widgetInfos: List<AppWidgetProviderInfo>,
) : BasePreviewScreen(component, PageType.WIDGET_PREVIEW_SECONDARY) {

    private val host get() = launcher
    /**
     * Returns previewItem itself, not a separate identifier.
     */
    val previewId get() = previewItem
    override val flags = ItemFlags(context.getText(launcher.widgetManager.getAddWidgetStringRes()))

    /**
     * getDimensionPixelSize converts the dimension to whole pixels.
     */
    val itemWidth =
        context.resources.getDimensionPixelSize(R.dimen.widget_cell_width)
    val itemHeight = context.resources.getDimensionPixelSize(R.dimen.widget_cell_height)

    override suspend fun updateHsiListAndScrollbarAsync() {
        // withContext returns to the caller's context, so the updates below run there.
        val sectionFactory = withContext(Dispatchers.Default) {
            val scrollbarWidth = 30
            val w = SectionFactory(host, scrollbarWidth)
            w.addItem(AppListAdapter(launcher, 0))
            // With an empty widgetInfos, only the adapter entry is added.
            for (i in widgetInfos.indices) {
                val info = widgetInfos[i]
                // Inside withContext, plain `this` is the CoroutineScope, so the qualified label
                // is needed to pass this screen.
                w.addItem(WidgetSecondaryPreview(host, this@SecondaryWidgetPreviewScreen, info))
            }
            w
        }
        updateItems(sectionFactory.items)
        decorations = sectionFactory.sections
    }
}
