/*
 * Shows a placeholder widget with a fixed background drawable and discards every RemoteViews
 * update, so no remote content is applied.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

@SuppressLint("ViewConstructor")
class DeferredWidgetView(launcherComponent: LauncherComponent) : BaseWidget(launcherComponent) {

    init {
        // Clears the skip-drawing flag so the background is drawn.
        this.setWillNotDraw(false)
        setBackgroundResource(R.drawable.deferred_appwidget_background)
    }

    override fun updateAppWidget(remoteViews: RemoteViews?) {
        // Remote views are ignored while the widget is deferred
    }
}
