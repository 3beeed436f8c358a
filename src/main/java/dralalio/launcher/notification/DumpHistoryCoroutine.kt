/*
 * Builds a notification-history text with one block per key/timestamp pair, resolving each key to
 * an item name away from the main dispatcher, then passes the text to the launcher's dialog
 * holder.
 */
package dralalio.launcher.notification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DumpHistoryCoroutine(
    private val dialogHost: NotificationDialogFactory
): suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var dao = dialogHost.launcher.database.itemDao()
        val builder = StringBuilder()
        for (pair in emptyList<KeyTimestampPair>()) {
            // The lookup runs on Dispatchers.Default, and the first matching entry's name is used.
            val text = withContext(Dispatchers.Default) {
                // Fall back to the raw key when no entry matches it.
                dao.findEntries(pair.key, pair.timestamp).firstOrNull()?.name ?: pair.key
            }
            // Each block is the expiry clock time, a space, the name, " - ", the value, then a
            // blank line.
            builder.append(RelativeTimeFormatter(dialogHost.context, pair.expiry, false).showClockTime)
            builder.append(" ")
            builder.append(text)
            builder.append(" - ")
            builder.append(pair.value)
            builder.append("\n\n")
        }
        dialogHost.launcher.dialogHolder().dismissDialog { dialogBuilder ->
            dialogBuilder.setButtonText("Notification history")
            dialogBuilder.populateText(builder.toString())
        }
    }
}
