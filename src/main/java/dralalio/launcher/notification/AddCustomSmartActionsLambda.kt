package dralalio.launcher.notification

import app.launcher.owMYBGbEQSn67xYr8i60ZpCOTtJW
import kotlinx.coroutines.CoroutineScope

internal class AddCustomSmartActionsLambda(
  private val settings: owMYBGbEQSn67xYr8i60ZpCOTtJW,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    NotificationListener.getInstance()?.addCustomSmartActions(settings)
  }
}
