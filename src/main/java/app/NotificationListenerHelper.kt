package app

import android.content.Context
import android.service.notification.NotificationListenerService
import dralalio.launcher.notification.NotificationListener

/** Asks the system to bind the launcher's notification listener again (the typed command "reinitnotifications"). */
object NotificationListenerHelper {
    fun rebind(context: Context) = NotificationListenerService.requestRebind(NotificationListener.getComponentName(context))
}
