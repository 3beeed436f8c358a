package app.launcher

import android.content.Context
import dralalio.launcher.core.LauncherApplication

/** Logs a use of the details sheet ([name]: what was opened from it). */
object AnalyticsUtils {
    fun logItemOpen(context: Context, name: String) = LauncherApplication.getComponent(context).eventLogger.logEvent(name)
}
