package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppWidgetsRestoredReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The constant is compared first, so a null intent.action gives false instead of throwing.
        if (AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED == intent.action) {
            // No action is taken when the widget host is restored.
        }
    }
}
