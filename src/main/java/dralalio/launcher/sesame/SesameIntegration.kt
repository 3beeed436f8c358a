package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Intent
import androidx.core.content.edit
import app.launcher.AppManager
import app.launcher.ErrorReporter
import app.launcher.ItemInfo
import app.launcher.PackageUser
import app.launcher.ShortcutCallback
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.util.LauncherShortcuts
import java.lang.ref.WeakReference
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import app.launcher.SesameIntegration as Bridge

/**
 * The launcher's side of the Sesame integration: it connects to Sesame's service when Sesame is
 * installed, turns its results into launcher items, and offers the integration in a dialog.
 * Everything answers empty while Sesame is absent or not connected.
 */
class SesameIntegration(private val core: ServiceLocator, private val appManager: AppManager) : SesameInitOnComplete {
    private val context get() = core.context
    private val prefs get() = core.preferences

    val coreOf: ServiceLocator get() = core

    /** Sesame's app (the build that integrates with launchers) is installed. */
    val isEdgeSupportedOf: Boolean
        get() = LauncherShortcuts.getApplicationInfoOrNull(context.packageManager, SESAME_PACKAGE) != null

    val isConnected: Boolean get() = Bridge.isServiceConnected()

    init {
        if (isEdgeSupportedOf) Bridge.connectIntegration(context, this)
    }

    override fun onConnect() {
        Bridge.refreshEnabled(context)
    }

    override fun onDisconnect() = Unit

    fun isSesameEnabled(): Boolean = isConnected && Bridge.refreshEnabled(context)

    /** Switches the integration; without Sesame installed the dialog tells how to get it. */
    fun setEnabled(enable: Boolean, callback: IntegrationOnComplete?) {
        if (enable && !isEdgeSupportedOf) {
            showDialog(permissionPrompt = false)
            callback?.onComplete(false)
            return
        }
        Bridge.enableIntegration(context, enable, callback)
    }

    fun setSesameEnabled(enable: Boolean, dialogRef: WeakReference<*>) = setEnabled(enable, null)

    fun setPermissionSeenOf(seen: Boolean) = prefs.edit { putBoolean(KEY_PERMISSION_SEEN, seen) }

    fun savePromotionDismissedOf(dismissed: Boolean) = prefs.edit { putBoolean(KEY_PROMOTION_DISMISSED, dismissed) }

    /** Asks for Sesame's permission while it is installed, not connected and the prompt was not seen. */
    fun showPermissionPromptOf() {
        if (isEdgeSupportedOf && !isConnected && !prefs.getBoolean(KEY_PERMISSION_SEEN, false)) showDialog(true)
    }

    /** Offers Sesame until the offer is dismissed. */
    fun showPromoPromptOf() {
        if (!isConnected && !prefs.getBoolean(KEY_PROMOTION_DISMISSED, false)) showDialog(false)
    }

    private fun showDialog(permissionPrompt: Boolean) {
        core.dialogManager.show(configure = SesameDialog(this, context, permissionPrompt, isEdgeSupportedOf,
            isConnected, WeakReference(context)))
    }

    /** The ids of the apps that Sesame saw opened lately. */
    val hiddenApps: List<Int>
        get() {
            val now = System.currentTimeMillis()
            val usage = Bridge.getShortcutUsage(now - USAGE_WINDOW, now, 8, arrayOf("deepLink", "tempDeepLink", "contact"))
                ?: return emptyList()
            val serial = core.userCache.getSerialNumber(core.userCache.currentUser)
            return usage.mapNotNull { entry ->
                val component = entry.shortcut.componentName?.let(ComponentName::unflattenFromString) ?: return@mapNotNull null
                core.database.itemDao().findIdByKey(component.packageName, component.className, serial)
            }
        }

    /** The shortcuts that the empty search page offers. */
    val quickSearchShortcuts: List<SesameShortcut> get() = Bridge.queryShortcuts(null, true, 6)

    fun search(query: String, listener: SuggestOnComplete? = null): SearchResults? =
        if (isConnected) Bridge.search(query, 0, 8, true, listener, 4) else null

    fun resolve(result: SesameShortcut): SesameShortcutInfo? = lookup(result)

    fun lookup(shortcut: SesameShortcut): SesameShortcutInfo? {
        if (shortcut.plainLabel.isNullOrEmpty()) return null
        return SesameShortcutInfo(core, shortcut, (shortcut.id ?: shortcut.plainLabel).hashCode(), core.iconManager.createIconAdapter())
    }

    fun getAppConfigIntent(packageUser: PackageUser): Intent? = Bridge.createSettingsIntent(packageUser.packageName)

    /** The app shortcut that a Sesame shortcut stands for, when the system has it. */
    fun createShortcutItem(pinManager: ShortcutCallback, shortcut: SesameShortcut): ShortcutInfo3? {
        val info = Bridge.resolveShortcutInfo(context, shortcut) ?: return null
        return pinManager.findPinnedShortcut(info.`package`, info.userHandle, info.id)
    }

    /** Opens a shortcut of the old kind (an intent that an app installed as a shortcut). */
    fun enqueueLegacyIntent(intent: Intent) {
        try {
            context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            ErrorReporter.showError(context, e)
        }
    }

    fun refreshSesameShortcut(shortcut: SesameShortcut) = Bridge.refreshIcons(context, shortcut.packageName)

    fun getRecentComponentItems(componentName: ComponentName): List<ItemInfo> =
        Bridge.queryActivityShortcuts(componentName, true, 4).mapNotNull { lookup(it) }

    fun getRecentAppItems(): List<ItemInfo> = Bridge.queryAppShortcuts(8).mapNotNull { lookup(it) }

    companion object {
        const val SESAME_PACKAGE = "ninja.sesame.app.edge"
        private const val KEY_PERMISSION_SEEN = "dralalio.launcher.key.SESAME_PERMISSION_SEEN"
        private const val KEY_PROMOTION_DISMISSED = "dralalio.launcher.key.SESAME_PROMOTION_DISMISSED"
        private const val USAGE_WINDOW = 7L * 24 * 60 * 60 * 1000
    }
}
