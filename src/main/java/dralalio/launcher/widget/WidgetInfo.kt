/*
 * Holds the data for one widget; after construction only widgetId and description can be changed.
 */
package dralalio.launcher.widget

class WidgetInfo(var widgetId: Int,
                 val label: String,
                 val iconPath: String,
                 val lastUpdate: Long,
                 val duration: Long,
                 val category: Int,
                 val iconUri: String,
                 var description: String,
                 val minWidth: Int,
                 val minHeight: Int,
                 val columns: Int,
                 val minHeight2: Int) {
    val widthPercent get() = minWidth
    /**
     * Builds a new ComponentName on each read, with label as the package name and iconPath as the
     * class name.
     */
    val componentName get() = android.content.ComponentName(label, iconPath)
}
