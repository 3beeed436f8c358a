package app.launcher

import android.content.Intent
import android.net.Uri
import dralalio.launcher.core.LauncherComponent

/** An app to uninstall: its package and the serial number of its user. */
class UninstallTarget(val packageName: String, val userSerial: Long)

/** Asks the system to uninstall each of [targets] (its own confirmation dialog). */
class UninstallTask(launcher: LauncherComponent, targets: List<UninstallTarget>) {
    init {
        for (target in targets) {
            val intent = Intent(Intent.ACTION_DELETE, Uri.fromParts("package", target.packageName, null))
                .putExtra(Intent.EXTRA_USER, launcher.userCache.getUserForSerial(target.userSerial))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                launcher.context.startActivity(intent)
            } catch (e: Exception) {
                ErrorReporter.showActivityNotFound(launcher.context)
            }
        }
    }
}
