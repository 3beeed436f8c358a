/*
 * Suspend function object that passes its stored settings to the listener instance's
 * addCustomSmartActions.
 */
package dralalio.launcher.notification

import app.launcher.PackageUser
import kotlinx.coroutines.CoroutineScope

internal class AddCustomSmartActionsLambda(
  private val settings: PackageUser,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // If getInstance returns null, nothing is called.
    NotificationListener.getInstance()?.addCustomSmartActions(settings)
  }
}
