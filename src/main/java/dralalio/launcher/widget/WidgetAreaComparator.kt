/*
 * Sorts widget providers by minimum area, largest first.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo

import java.util.Comparator

object WidgetAreaComparator : Comparator<AppWidgetProviderInfo> {
    override fun compare(o1: AppWidgetProviderInfo, o2: AppWidgetProviderInfo): Int {
        // For example, 200x100 against 100x100 gives 10000 - 20000, which is negative, so the
        // larger provider comes first.
        return o2.minWidth * o2.minHeight - o1.minWidth * o1.minHeight
    }

}
