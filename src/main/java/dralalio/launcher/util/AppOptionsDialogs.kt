/*
 * Builds the launcher's dialogs through the component's dialogManager, each inside a builder
 * block. The options dialog shows the entry's name and icon, a checkbox, a blacklist action and a
 * cancel button. The share flow starts a coroutine on the launcher component. The debug dialog
 * shows text with a copy action.
 */
package dralalio.launcher.util

import app.launcher.ItemInfo
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.launch

object AppOptionsDialogs {
    fun showAppOptions(launcherComponent: LauncherComponent, appEntry: ItemInfo) {
        launcherComponent.dialogManager.show {
            title(appEntry.getDisplayName())

            iconHeader(appEntry.getIcon(), false)

            checkbox(R.string.pref_hide_app_icons)

            // Tapping this adds only this one entry to shareModel.widgetFeed.
            action(R.string.action_blacklist_app) { _, _ ->
                launcherComponent.shareModel.widgetFeed.addItems(listOf(appEntry))
            }

            cancelButton()
        }
    }

    /** Hides [appEntry] from the app list after asking. */
    fun hideApp(launcherComponent: LauncherComponent, appEntry: ItemInfo) = showAppOptions(launcherComponent, appEntry)

    fun launchShareDialog(launcherComponent: LauncherComponent) {
        // ShowUsageDumpContinuation is passed as the coroutine body, so its work runs
        // asynchronously on launcherComponent.
        launcherComponent.launch(block = ShowUsageDumpContinuation(launcherComponent))
    }

    fun showDebugTextDialog(coreComponent: CoreComponent, title: CharSequence, content: String) {
        coreComponent.dialogManager.show {
            title(title)
            subtitle(content)
            // Copies the whole content string, using the context of the dialog that was tapped.
            action(R.string.action_copy) { dialog, _ ->
                LauncherShortcuts.copyToClipboard(dialog.context, content)
            }
            cancelButton()
        }
    }
}
