/*
 * Pins a Sesame shortcut into the launcher as a coroutine body: on the IO dispatcher it converts
 * the shortcut, marks it secondary, stores it through the shortcut DAO and records it in an
 * ItemChangeTracker, whose changes are dispatched after leaving IO.
 */
package dralalio.launcher.shortcut


import app.launcher.ComponentKey
import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

internal class PinSesameShortcutCoroutine(
    private val shortcutManager: ShortcutManager,
    private val shortcutInfo: SesameShortcut,
    private val componentKey: ComponentKey,
    private val usedAction: ShortcutAction
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val report = withContext(Dispatchers.IO) {
            val dao = shortcutManager.getLauncher().database.shortcutDao()
            val report = ItemChangeTracker(shortcutManager.getLauncher())
            val launcherShortcuts = ShortcutMapper(shortcutManager.getLauncher())
            val errorReporter = ErrorReporter
            // Any exception from mapping, inserting or the ID lookup is logged and swallowed, so
            // an empty tracker is still returned and dispatched.
            try {
                val shortcut = launcherShortcuts.fromSesameShortcut(shortcutInfo, componentKey, usedAction)
                launcherShortcuts.setSecondaryFlag(shortcut, true)
                // The ID is read back after the insert by package name and user; a null result
                // throws into the catch below.
                dao.insertShortcut(shortcut)
                // Allocate ID for the shortcut.
                shortcut.id = dao.getIdByPackage(shortcut.packageName, shortcut.user)
                    ?: throw IllegalStateException("id is null")
                report.addItem(ShortcutInfo(shortcutManager.getLauncher(), shortcut))
            } catch (e: Exception) {
                errorReporter.logException(e)
            }
            report
        }
        // Runs on the caller's dispatcher, only after all database work has finished.
        report.dispatchChanges()
    }
}
