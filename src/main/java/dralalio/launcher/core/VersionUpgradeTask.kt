/*
 * Runs one-off migrations for an upgrade, then stores the new version number in preferences. Each
 * step runs only when oldVersionHash is below its cutoff, so older installs run more steps, in
 * ascending cutoff order.
 */
package dralalio.launcher.core

import app.launcher.AddShortcutsTask
import app.launcher.ErrorReporter
import app.launcher.ItemKey
import app.launcher.ReinitItemInfoTask
import dralalio.launcher.util.SdkVersionFlags
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VersionUpgradeTask(
    private val oldVersionHash: Int,
    private val bootManager: LauncherComponent,
    private val newVersionHash: Int
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (oldVersionHash < 381) {
            bootManager.lockScreen.determineUseWorkaroundAutomatically()
        }
        // Example: from 385 with the flag set, this, the reinit and the cache steps run, but the
        // lock-screen one does not.
        if (oldVersionHash < 390 && SdkVersionFlags.isAtLeastNougatMr1) {
            // The DAO query runs on the IO dispatcher.
            val allPackageUsers = withContext(Dispatchers.IO) {
                bootManager.database.itemDao().getAllEntries()
                    .map { ItemKey(it.packageName, it.user) }
                    .toList()
            }
            AddShortcutsTask(bootManager, bootManager.preferenceStore2, allPackageUsers)
        }
        if (oldVersionHash < 392) {
            ReinitItemInfoTask(
                bootManager,
                ReinitItemInfoTask.ReinitType.APP_ALL_PROPERTIES,
                false
            ).doInBackground()
        }
        if (oldVersionHash < 450) {
            val weatherCacheDir = File(bootManager.context.cacheDir, "weather")
            try {
                if (weatherCacheDir.exists()) {
                    weatherCacheDir.delete()
                }
            } catch (ex: Exception) {
                // A failure here is logged and the version write below still runs.
                ErrorReporter.logException(ex)
            }
        }
        // An exception from any earlier step except the cache one skips this write, leaving the
        // old version stored.
        bootManager.preferences.edit().putInt("dralalio.launcher.key.VERSION_NAME", newVersionHash).apply()
    }
}
