package dralalio.launcher.widget

import android.view.View
import androidx.core.view.doOnLayout
import app.launcher.ItemAdapter
import app.launcher.ItemInfo2
import dralalio.launcher.core.LauncherComponent

/** The row that hosts a widget on the home page; the widget manager puts the widget's view in it. */
class WidgetViewHolder(component: LauncherComponent, listener: ItemInfo2, view: View) :
    ItemAdapter.BaseViewHolder(component, listener, view) {
    val contentView: android.view.View get() = itemView
    var widget: ResizableWidgetCell? = null
        private set

    fun setWidget(cell: ResizableWidgetCell) {
        widget = cell
        val view = component.widgetManager.createWidgetView(cell, this) ?: return
        contentView.doOnLayout { cell.updateWidgetSize(contentView, view, false) } // the widget's size follows the row's width and the cell's height
    }
}
