/*
 * Suspend function object whose invoke ignores its scope and does no work.
 */
package dralalio.launcher.notification

import kotlinx.coroutines.CoroutineScope

internal class LogNotificationsLambda : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
  }
}
