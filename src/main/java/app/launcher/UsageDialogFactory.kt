/*
 * Gathers launch statistics for the calendar year 2020 and shows them in a dialog. It computes the
 * year's millisecond bounds, queries statsSource on the IO dispatcher, matches the busiest apps to
 * items through ratingPrompt, and passes everything to dialogManager.
 */
package app.launcher

import dralalio.launcher.core.LauncherComponent
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsageDialogFactory(private val context: LauncherComponent) {
    private val statsSource = context.database.usageStatsSource

    /**
     * Returns the launched Job, so a caller can cancel the work before the dialog appears.
     */
    fun showUsageStatsDialog(): Job = context.launch {
        // The range covers the whole of 2020, ending one second before the next year starts.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DAY_OF_YEAR, 1)
        calendar.clearTime()
        calendar.set(Calendar.YEAR, 2020)

        val startTime = calendar.timeInMillis
        calendar.add(Calendar.YEAR, 1)
        calendar.add(Calendar.SECOND, -1)

        val endTime = calendar.timeInMillis

        // The three queries run one after another in a single IO block, and the results are
        // unpacked in the Triple's order.
        val (launchCount, first, last) = withContext(Dispatchers.IO) {
            Triple(
                statsSource.appCount(startTime, endTime),
                statsSource.firstStat(startTime, endTime),
                statsSource.lastStat(startTime, endTime),
            )
        }

        // If no stat falls in the range, the year's own bounds serve as the first and last seen
        // times.
        val firstMillis = first?.timestamp ?: startTime
        val lastMillis = last?.timestamp ?: endTime
        val topApps = withContext(Dispatchers.IO) {
            // take(5) follows mapNotNull, so components with no matching item don't use up one of
            // the five slots.
            statsSource.appUsage(startTime, endTime).mapNotNull {
                context.ratingPrompt.findItem(it.component.key, true)?.let { item ->
                    TopAppInfo(itemInfo = item, openCount = it.count)
                }
            }.take(5)
        }

        context.dialogManager.show(
            UsageStatsDialogAction(
                lastSeenTime = lastMillis,
                firstSeenTime = firstMillis,
                endMillis = endTime,
                startMillis = startTime,
                activeYear = 2020,
                openCount = launchCount,
                topApps = topApps,
            )
        )
    }

    data class TopAppInfo(
        val itemInfo: ItemInfo,
        val openCount: Int,
    )
}
