/*
 * Publishes launcher state to the Kustom wallpaper through broadcasts: the current screen as a
 * number and the media player as a boolean. A watcher registered with the app manager tracks
 * whether the wallpaper package is installed. Both senders return early until it is. Once it
 * becomes installed, the current screen is sent at once.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import dralalio.launcher.core.LauncherComponent

class KustomVariableBridge
    (
    component: LauncherComponent
)
{
    companion object
    {
        private const val ACTION_SEND_VAR = "org.kustom.action.SEND_VAR"
        private const val PLAYER_PACKAGE = "org.kustom.wallpaper"
        private const val SENDER_ID = "niagara-launcher"
        private const val EXTRA_EXT_NAME = "org.kustom.action.EXT_NAME"
        private const val EXTRA_VAR_NAME = "org.kustom.action.VAR_NAME"
        private const val EXTRA_VAR_VALUE = "org.kustom.action.VAR_VALUE"

        /** The screen shown changed: Kustom hears it. */
        fun attachWatcher(bridge: KustomVariableBridge) = bridge.sendScreen()
    }

    private val context: Context = component.context
    private val variableStore = component.appManager
    private val screenProvider = component.modelManager
    // Overriding markInstalled pushes the screen as soon as installation is recorded, so Kustom
    // gets a value without waiting for a page change.
    private val watcher = object : AppManager.AppEntry(PLAYER_PACKAGE)
    {
        override fun markInstalled()
        {
            super.markInstalled()
            sendScreen()
        }
    }

    // Base intents are built once and copied for every broadcast
    private fun buildVarIntent(name: String): Intent =
        Intent(ACTION_SEND_VAR)
            .putExtra(EXTRA_EXT_NAME, SENDER_ID)
            .putExtra(EXTRA_VAR_NAME, name)
    private val screenIntent: Intent = buildVarIntent("screen")
    private val playerIntent: Intent = buildVarIntent("media-player")

    // Kotlin runs initializers in declaration order, so watcher and both intents already exist
    // when the listener is registered.
    init
    {
        variableStore.addAppInstalledListener(watcher)
    }

    fun sendEnabled(enabled: Boolean)
    {
        if (!watcher.installed)
        {
            // Kustom wallpaper isn't present, do nothing
            return
        }

        context.sendBroadcast(Intent(playerIntent).putExtra(EXTRA_VAR_VALUE, enabled))
    }

    fun sendScreen(page: PageType? = screenProvider.currentScreen2)
    {
        if (!watcher.installed)
        {
            // Kustom wallpaper isn't present, do nothing
            return
        }

        // For example, HOME sends 0, ALL sends 1, any other page sends 2, and a null screen sends
        // -1.
        val value = when (page)
        {
            null -> -1
            PageType.HOME -> 0
            PageType.ALL -> 1
            else -> 2
        }
        context.sendBroadcast(Intent(screenIntent).putExtra(EXTRA_VAR_VALUE, value))
    }
}
