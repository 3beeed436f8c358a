/*
 * Callable suspend function that maps each item in the referenced list to its summary item,
 * skipping items that produce none. The reference must hold a list when invoked.
 */
package dralalio.launcher.notification

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class CustomSmartActionsCollector(
    private val toUpdate: AtomicReference<ArrayList<NotificationItem>?>
) : suspend (CoroutineScope) -> List<NotificationItem> {

    override suspend fun invoke(scope: CoroutineScope): List<NotificationItem> {
        val collection = ArrayList<NotificationItem>()
        toUpdate.get()!!.forEach { item: NotificationItem -> item.createSummaryItem()?.let { collection.add(it) } }
        return collection
    }
}
