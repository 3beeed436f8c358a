package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.widget.BasePreviewScreen
import app.launcher.PageType
import dralalio.launcher.widget.SectionHeader
import dralalio.launcher.widget.TextState
import dralalio.launcher.widget.WidgetPreviewItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecondaryWidgetPreviewScreen(
    component: LauncherComponent,
    val item: WidgetPreviewItem,
    private val widgetInfos: List<AppWidgetProviderInfo>,
) : BasePreviewScreen(component, PageType.WIDGET_PREVIEW_SECONDARY) {

    override fun getTitle() = TextState(context.getText(host.config.titleRes))

    val itemWidth =
        context.resources.getDimensionPixelSize(R.dimen.widget_cell_width)
    val itemHeight = context.resources.getDimensionPixelSize(R.dimen.widget_cell_height)

    override suspend fun updateHsiListAndScrollbarAsync() {
        val sectionFactory = withContext(Dispatchers.Default) {
            val scrollbarWidth = 30
            val w = SectionFactory(host, scrollbarWidth)
            w.addItem(SectionHeader(host, host.settings.showSectionHeaders))
            for (i in widgetInfos.indices) {
                val info = widgetInfos[i]
                w.addItem(WidgetSecondaryPreview(host, this@SecondaryWidgetPreviewScreen, info))
            }
            w
        }
        items = sectionFactory.items
        setDecorations(sectionFactory.hsiItems)
    }
}
