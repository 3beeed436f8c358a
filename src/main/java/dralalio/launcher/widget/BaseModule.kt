/*
 * An AppWidgetHost whose every created host view is a BaseWidget, with a list of widget picker
 * screens that are told to refresh when widget providers change.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import dralalio.launcher.core.LauncherComponent

/** The launcher's app widget host: creates the widget views and tells the widget screens when providers change. */
class BaseModule(private val app: LauncherComponent) : AppWidgetHost(app.context, HOST_ID) {

    /** A screen that lists the widgets to add. */
    interface WidgetPreviewCallbacks {
        fun refreshPreview()
    }

    private val callbacks = ArrayList<WidgetPreviewCallbacks>()

    fun send(r: WidgetPreviewCallbacks) = enqueue(r)

    fun enqueue(r: WidgetPreviewCallbacks) {
        // Adding the same screen twice keeps one entry, so it refreshes once per change.
        if (r !in callbacks) callbacks.add(r)
    }

    fun setListening(listening: Boolean) = if (listening) startListening() else stopListening()

    fun inflateWidget(context: Context, appWidgetId: Int, info: AppWidgetProviderInfo): BaseWidget? =
        createView(context, appWidgetId, info) as? BaseWidget

    /**
     * createView calls this, so the cast in inflateWidget holds for views made by this host.
     */
    override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
        BaseWidget(app)

    override fun onProvidersChanged() {
        callbacks.forEach { it.refreshPreview() }
    }

    public override fun clearViews() = super.clearViews()

    companion object {
        // Identifies this host to the system's widget service.
        private const val HOST_ID = 1024
    }
}
