/*
 * Fills a dialog builder. The title holds the year, and the message holds the open count, the date
 * range and one line per top app.
 */
package app.launcher

import android.text.format.DateUtils
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

/** The year in review: how many times apps were opened in [activeYear], between which days, and the most opened ones. */
class UsageStatsDialogAction(
    private val lastSeenTime: Long,
    private val firstSeenTime: Long,
    private val endMillis: Long,
    private val startMillis: Long,
    private val activeYear: Int,
    private val openCount: Int,
    private val topApps: List<UsageDialogFactory.TopAppInfo>,
) : (ActionDialog.Builder) -> Unit {
    override fun invoke(builder: ActionDialog.Builder) {
        val context = builder.context
        builder.setTitle(context.getString(R.string.your_usage_2020, activeYear))
        // The range is clamped to the period. A first opening before startMillis shows as
        // startMillis, and a last opening after endMillis shows as endMillis.
        val days = DateUtils.formatDateRange(context, firstSeenTime.coerceAtLeast(startMillis), lastSeenTime.coerceAtMost(endMillis), DateUtils.FORMAT_SHOW_DATE)
        val text = StringBuilder(context.getString(R.string.usage_open_count, openCount, days))
        // Each top app adds a "label: count" line, in the list's own order.
        topApps.forEach { text.append('\n').append(it.itemInfo.label).append(": ").append(it.openCount) }
        builder.setMessage(text)
    }
}
