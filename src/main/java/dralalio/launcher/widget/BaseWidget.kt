package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.view.ViewGroup
import dralalio.launcher.core.LauncherComponent

/** The view of a placed widget, shown in its home page row. */
open class BaseWidget(launcher: LauncherComponent) : AppWidgetHostView(launcher.context) {

    fun setWidgetViewHolder(holder: WidgetViewHolder) {
        (parent as? ViewGroup)?.removeView(this)
        val row = holder.contentView as ViewGroup
        row.removeAllViews()
        row.addView(this)
    }
}
