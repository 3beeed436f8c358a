/*
 * Suspend function object that turns the notifications in a shared reference into
 * NotificationItem2 entries, each built with the launcher component, its own state and the folded
 * flag.
 */
package dralalio.launcher.notification

import dralalio.launcher.core.LauncherComponent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class ExpandedHsiListLambda(
  private val items: AtomicReference<List<NotificationItem>?>,
  private val launcher: LauncherComponent,
  private val folded: Boolean,
) : suspend (CoroutineScope) -> List<NotificationItem2> {
  /**
   * The list is read when invoked, not when constructed, so later updates are seen; a null list
   * throws. The false argument is the same for every entry.
   */
  override suspend fun invoke(scope: CoroutineScope): List<NotificationItem2> {
    // One entry per notification, keeping its position in the list
    return items.get()!!.mapIndexed { index, item ->
      NotificationItem2(
        launcher,
        item,
        item.getOrCreateState(),
        index,
        false,
        folded,
      )
    }
  }
}
