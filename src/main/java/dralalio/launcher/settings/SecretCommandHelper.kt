/*
 * Turns a typed text command into a launcher action and reports whether the command was
 * recognized. handleCommand lowercases the input and strips its whitespace, sends any string
 * containing a dot to handleResizeCommand and everything else to the fixed table in
 * runSimpleCommand, then shows a short toast when the result is true. Every action works through
 * the shared LauncherComponent: its preferences, purchase manager, notification controller, layout
 * settings and model manager, and many branches end with modelManager.refresh(). Several actions
 * finish later than the call returns, through a coroutine, a Firebase task listener or a delayed
 * Handler post that restarts the app.
 */
package dralalio.launcher.settings

import android.os.Handler
import android.widget.Toast
import app.launcher.FavoritesCallback
import app.NotificationListenerHelper
import app.launcher.ReinitItemInfoTask
import app.launcher.UsageDialogFactory
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.savesystem.PreferenceKeys
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AppOptionsDialogs
import dralalio.launcher.util.CustomIconUploadScheduler
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.ScreenshotHelper
import dralalio.launcher.widget.ResizableWidgetCell
import com.google.firebase.installations.FirebaseInstallations
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * activity supplies the Context for toasts, dialogs, the screenshot helper and the restarts, while
 * container gives access to every launcher service the commands touch.
 */
class SecretCommandHelper(
    internal val activity: HomeActivity,
    internal val container: LauncherComponent
) {

    /**
     * For example, " Resize.4.3 " becomes "resize.4.3" and goes to the resize path, and "Round
     * Icons" becomes "roundicons". An unknown command returns false and shows no toast.
     */
    fun handleCommand(command: String): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device language. The pattern
        // removes all whitespace, including spaces inside the text, so "round icon" matches
        // "roundicon".
        var cleaned = command.lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")
        // Any dot at all chooses the resize path, so a dotted string never reaches the simple
        // table, even when its first part is not a resize keyword.
        val handled = if (cleaned.contains(".")) {
            handleResizeCommand(cleaned)
        } else {
            runSimpleCommand(cleaned)
        }
        if (handled) Toast.makeText(activity, "💡", Toast.LENGTH_SHORT).show()
        return handled
    }

    /**
     * Matching is on the exact normalized string. Several aliases can share one branch, and
     * anything not listed falls to else and returns false.
     */
    private fun runSimpleCommand(command: String): Boolean { return when (command) {
        "ba" -> {
            val reinit = ReinitItemInfoTask(
                container,
                ReinitItemInfoTask.ReinitType.APP_ALL_PROPERTIES
            )
            true
        }
        "2020" -> {
            container.modelManager.refresh()
            UsageDialogFactory(container).showUsageStatsDialog()
            true
        }
        "demo" -> {
            container.controller.toggleHourOverride()
            container.modelManager.refresh()
            true
        }
        "pro0" -> {
            container.purchaseManager.clearCache()
            container.purchaseManager.setPurchaseState(null, PurchaseEntryPoint.UNKNOWN)
            true
        }
        "rate" -> {
            container.dialogManager.showRateDialog(force = true)
            true
        }
        "onboarding" -> {
            FavoritesCallback(container, true)
            true
        }
        "orders", "receipts", "purchase", "order", "receipt", "purchases", "ordernumber", "ordernumbers" -> {
            container.purchaseManager.showPurchases(activity)
            true
        }
        "restore", "restorepurchases" -> {
            container.purchaseManager.restorePurchases()
            true
        }
        "ignoreallpurchases" -> {
            container.purchaseManager.setIgnoreFlag(false)
            true
        }
        "ignoreinvalidpurchases" -> {
            container.purchaseManager.setIgnoreFlag(true)
            true
        }
        "refreshpurchases" -> {
            container.purchaseManager.reset()
            true
        }
        "clearpurchases" -> {
            container.purchaseManager.reset()
            true
        }
        "roundicon", "roundicons" -> {
            // Toggle: the current value comes from iconSettings and its negation is written.
            // commit() writes synchronously, so the new value is stored before the refresh below.
            val useRound = container.iconSettings.isRoundIcons
            val prefs = container.preferences
            val editor = prefs.edit()
            editor.putBoolean("dralalio.launcher.key.USE_ROUND_ICONS", !useRound)
            editor.commit()

            // Reload icons
            val reinit = ReinitItemInfoTask(
                container,
                ReinitItemInfoTask.ReinitType.APP_ICONS
            )

            container.modelManager.refresh()
            true
        }
        "ibims1toolbar" -> {
            container.modelManager.reloadToolbar()
            container.modelManager.getHomeActivity().overlayController()
            true
        }
        "mydeviceisrooted" -> {
            container.lockScreen.showRootedStatus()
            true
        }
        "usagedump" -> {
            AppOptionsDialogs.launchShareDialog(container)
            true
        }
        "dumpusage" -> {
            AppOptionsDialogs.launchShareDialog(container)
            true
        }
        "notification" -> {
            container.notificationController.show()
            container.modelManager.refresh()
            true
        }
        "dumpne" -> {
            container.notificationController.dump()
            container.modelManager.refresh()
            true
        }
        "notifications" -> {
            container.notificationController.show()
            container.modelManager.refresh()
            true
        }
        "reinitnotifications" -> {
            // The rebind happens only when the listener is not connected, but the refresh runs
            // either way.
            if (!container.notificationController.isListenerConnected()) {
                NotificationListenerHelper.rebind(container.context)
            }
            container.modelManager.refresh()
            true
        }
        "reiniticons" -> {
            val reinit = ReinitItemInfoTask(
                container,
                ReinitItemInfoTask.ReinitType.ALL_ICONS
            )
            container.modelManager.refresh()
            true
        }
        "screenshot" -> {
            val helper = ScreenshotHelper(activity)
            container.modelManager.refresh()
            true
        }
        "analyticsid" -> {
            // The dialog is built inside a coroutine, so the refresh below runs without waiting
            // for it.
            activity.launch {
                val dialogTitle = activity.getText(R.string.text_analytics_id)
                val value = container.eventLogger.getAnalyticsId()
                AppOptionsDialogs.showDebugTextDialog(container, dialogTitle, value ?: "[UNKNOWN]")
            }
            container.modelManager.refresh()
            true
        }
        "installationtoken" -> {
            val firebase = FirebaseInstallations.getInstance()
            // getToken(true) forces a fresh token, and the listener runs later. A failed task or a
            // null token shows "[UNKNOWN]".
            firebase.getToken(true).addOnCompleteListener { response ->
                val dialogTitle = activity.getText(R.string.text_fid_installation_token)
                val value = if (response.isSuccessful) response.result?.token else null

                AppOptionsDialogs.showDebugTextDialog(container, dialogTitle, value ?: "[UNKNOWN]")
            }
            container.modelManager.refresh()
            true
        }
        "uploadicons" -> {
            CustomIconUploadScheduler.enqueue(activity, true)
            true
        }
        "legacyshortcuts" -> {
            container.shortcutManager.migrateShortcuts()
            true
        }
        "clearlocation" -> {
            container.navigator.clearLocation()
            true
        }
        "suppresssetlauncherprompt" -> {
            container.preferenceStore.setSuppressLauncherPrompt(!container.preferenceStore.isSuppressLauncherPrompt)
            container.preferenceStore.apply()
            container.modelManager.refresh()
            true
        }
        "folder" -> {
            // "folder" is recognized but returns false, so the caller sees it as unhandled and no
            // toast appears.
            false
        }
        "legacycalendar" -> {
            val prefs = container.preferences
            // Read, invert, write. apply() stores the value in memory at once and writes it to
            // disk in the background.
            val legacyCalendarEnabled = prefs.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false)
            val editor = prefs.edit()
            editor.putBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", !legacyCalendarEnabled)
            editor.apply()
            container.modelManager.refresh()
            true
        }
        "bundlecharacters" -> {
            // The value defaults to true when the key is unset. If it is true, only the numpad
            // message is shown and the setting is left unchanged. Otherwise the other message is
            // shown and, 2000 ms later, true is written and the app restarts.
            val virtualNumpadEnabled = container.preferences.getBoolean(PreferenceKeys.key, true)

            val message = if (virtualNumpadEnabled) {
                activity.getString(R.string.text_virtual_numpad)
            } else {
                "Character bundling enabled"
            }

            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            if (virtualNumpadEnabled) {
                return true
            }

            // commit() runs before restartApp, so the new value is written before the restart.
            Handler().postDelayed({
                val editor = container.preferences.edit()
                editor.putBoolean(PreferenceKeys.key, !virtualNumpadEnabled)
                editor.commit()
                LauncherShortcuts.restartApp(activity)
            }, 2000)
            true
        }
        "localeen" -> {
            val prefs = container.preferences
            // This toggles the setting. With no stored locale it stores "en-US". With any stored
            // value newLocale is null, and putString with null removes the key.
            val newLocale: Locale? = when (prefs.getString("dralalio.launcher.key.FORCED_LOCALE", null)) {
                null -> Locale.US
                else -> null
            }
            val editor = prefs.edit()
            editor.putString("dralalio.launcher.key.FORCED_LOCALE", newLocale?.toLanguageTag())
            editor.apply()

            container.modelManager.refresh()
            // The restart runs after a 1000 ms delay in the container's coroutine scope, so this
            // branch returns true right away.
            container.launch {
                delay(1000)
                LauncherShortcuts.restartApp(container.context)
            }
            true
        }
        else -> false
    }
    }

    /**
     * The command is split on '.', and the first part chooses the branch. An unknown first part
     * returns false.
     */
    private fun handleResizeCommand(command: String): Boolean {
        val parts = command.split('.')

        return when (parts[0]) {
            "resizex" -> {
                // Accepted forms are "resizex.50" and "resizex.50.l".
                if (parts.size !in 2..3) return false

                // The flag is set only when the third part is exactly "l". For example,
                // "resizex.50.x" is still accepted, with the flag set to false.
                val initialCaps = parts.size == 3 && parts[2] == "l"
                // A part that is not a number returns false. No range check is applied to the
                // percentage.
                val newPercent = parts.get(1).toIntOrNull() ?: return false

                (container.core.eventBus.selectedEntry() as? ResizableWidgetCell)?.apply {
                    setWidthPercent(newPercent)
                    setSizeFlag(initialCaps)

                    // The coroutine runs on the Main dispatcher with a block built from the cell
                    // that was just changed.
                    container.launch(Dispatchers.Main, block = RunCommandAndRefreshCoroutine(this))
                }
                container.modelManager.refresh()
                true
            }
            "resize" -> {
                // For example, "resize.4.3" means 4 columns and 3 rows.
                if (parts.size != 3) {
                    return false
                }
                // Both numbers are parsed before anything is written, so bad input such as
                // "resize.4.x" returns false and changes nothing.
                val numColumns = parts[1].toIntOrNull() ?: return false
                val numRows = parts[2].toIntOrNull() ?: return false
                // The column count is saved to the layout settings whether or not a cell is
                // selected. The row count below applies only to the selected cell.
                container.layoutSettings.setColumns(numColumns)
                container.layoutSettings.save()

                (container.core.eventBus.selectedEntry() as? ResizableWidgetCell)?.apply {
                    setBaseHeight(numRows)

                    container.launch(Dispatchers.Main, block = RunCommandCoroutine(this))
                }
                container.modelManager.refresh()
                true
            }
            else -> false
        }
    }

    companion object
}
