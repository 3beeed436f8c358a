/*
 * Counts how often shortcuts are used, builds a plain-text report of the used ones, and shows it
 * as a share dialog action. The counting and text building run on the IO dispatcher, and the
 * dialog is shown only after withContext returns, back on the caller's context.
 */
package dralalio.launcher.util

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a summary of how often the shortcuts are used in the background and shows it in a shareable dialog.
 */
internal class ShowUsageDumpContinuation(
    internal val launcher: LauncherComponent
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val content = withContext(Dispatchers.IO) {
            val allShortcuts = launcher.ratingPrompt.getShortcuts()
            // Shortcuts with a usage count of zero are dropped here, and their number is reported
            // as rarely used.
            val shortcuts = allShortcuts
                .filter { shortcut -> shortcut.usageCount != 0 }
                .sortedWith(ReverseLabelComparator())
            val usageThreshold = USAGE_THRESHOLD
            // With the threshold of 10, a shortcut used 11 times counts as often and one used 10
            // times as occasionally.
            val oftenUsedCount = shortcuts.count { shortcut -> shortcut.usageCount > usageThreshold }
            val occasionallyUsedCount = shortcuts.size - oftenUsedCount

            shortcuts.joinToString(
                separator = "\n",
                prefix = "Number of ... used apps: \n" +
                    "often: $oftenUsedCount \n" +
                    "occasionally: $occasionallyUsedCount\n" +
                    "rarely: ${allShortcuts.size - shortcuts.size}\n\n" +
                    "At least occasionally used (usage > $usageThreshold means often used):\n"
            ) { shortcut ->
                shortcut.label
            }
        }
        val title = launcher.context.getString(2131820726)
        launcher.dialogManager.show(
            ShareDialogAction(this, title, content)
        )
    }

    companion object {
        /** More openings than this count as often used. */
        private const val USAGE_THRESHOLD = 10
    }
}
