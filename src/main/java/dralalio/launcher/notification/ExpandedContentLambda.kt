/*
 * Suspend function object that returns the styler state of the notification held in a shared
 * reference.
 */
package dralalio.launcher.notification

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class ExpandedContentLambda(
  private val item: AtomicReference<NotificationItem?>,
) : suspend (CoroutineScope) -> NotificationStyler? {
  /**
   * The reference is read at call time; a null value throws NullPointerException.
   */
  override suspend fun invoke(scope: CoroutineScope): NotificationStyler? =
    item.get()!!.getOrCreateState()
}
