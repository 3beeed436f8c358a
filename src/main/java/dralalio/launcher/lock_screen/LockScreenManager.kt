/*
 * Decides how a launcher gesture locks the screen and carries out the lock. Two preference-backed
 * flags, the workaround choice and whether the lock action is on, are cached in fields and
 * refreshed by the preference listener registered at construction. tryLock checks those flags and
 * the purchase flags, then either presses the power key through a root shell on a coroutine or
 * asks the running accessibility service to lock. When neither path works it shows a dialog that
 * can switch the workaround preference off and open the accessibility settings for the service.
 */
package dralalio.launcher.lock_screen

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.provider.Settings
import android.view.View
import androidx.core.content.edit
import app.launcher.ErrorReporter
import app.launcher.screenBounds
import app.launcher.addTaskFlags
import app.launcher.withSettingsFragment
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations
import com.topjohnwu.superuser.Shell
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LockScreenManager(private val app: CoreComponent, private val lockPolicy: PurchaseStateStore) : OnSharedPreferenceChangeListener {
    companion object {
        val isRootSupported: Boolean
        init {
            isRootSupported = SdkVersionFlags.isAtLeastPie
            if (!isRootSupported) {
                Shell.Config.setFlags(8)
                Shell.Config.verboseLogging(false)
            }
        }

        /** Whether the accessibility service that locks the screen is running. */
        fun isServiceEnabled(): Boolean = LockScreenService.getInstance() != null
    }

    // region Workaround preference
    private var useWorkaround: Boolean = readUseWorkaroundPreference()
    private var lockScreenActionEnabled: Boolean = readLockScreenActionEnabled()

    private fun readUseWorkaroundPreference(): Boolean =
        app.preferences.getBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", false)

    private fun readLockScreenActionEnabled(): Boolean =
        app.preferences.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false)

    /**
     * Only the in-memory field changes here, not the stored preference, so the next change event
     * for the workaround key overwrites this result. Root support forces false, an enabled lock
     * action forces true, and otherwise the database is asked on the IO dispatcher whether any
     * listed package is installed.
     */
    suspend fun determineUseWorkaroundAutomatically() {
        if (isRootSupported) {
            if (useWorkaround) useWorkaround = false
            return
        }

        if (lockScreenActionEnabled) {
            if (!useWorkaround) useWorkaround = true
            return
        }

        // otherwise use the workaround only when a known root app is installed
        val rootApps = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.keramidas.TitaniumBackup",
            "me.twrp.twrpapp",
            "dev.ukanth.ufirewall",
            "com.oasisfeng.greenify",
            "org.adaway")
        val hasAtLeastOneRootApp = withContext(Dispatchers.IO) {
            app.database.itemDao().isAnyInstalled(rootApps)
        }

        if (hasAtLeastOneRootApp != useWorkaround) {
            useWorkaround = hasAtLeastOneRootApp
        }
    }

    /** The double tap locks the screen (the action is switched on). */
    val isLocked: Boolean get() = lockScreenActionEnabled

    fun shouldUseWorkaround(): Boolean =
        isRootSupported || useWorkaround

    /**
     * Writes the opposite of the cached value, but the field changes only once
     * onSharedPreferenceChanged fires for the key, so two calls before that write the same value
     * twice.
     */
    fun toggleWorkaroundPreference() {
        app.preferences.edit {
            putBoolean("dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND", !useWorkaround)
        }
    }

    /**
     * A null key matches neither branch, so both cached values stay as they are.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            "dralalio.launcher.key.USE_LOCK_SCREEN_WORKAROUND" -> useWorkaround = readUseWorkaroundPreference()
            "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED" -> lockScreenActionEnabled = readLockScreenActionEnabled()
        }
    }
    
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the stored values
     * are read before the listener is registered.
     */
    init {
        app.preferences.registerOnSharedPreferenceChangeListener(this)
    }
    // endregion

    // region Locking

    private fun isAccessibilityServiceEnabled(): Boolean {
        val appContext = app.context
        return LauncherShortcuts.isComponentEnabledInSecureSettings(appContext, LockScreenService::class.java, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
    }
    
    /** The lock action needs the accessibility service's lock (Android 9) or root. */
    fun isLockScreenActionAvailable(): Boolean = SdkVersionFlags.isAtLeastPie

    /**
     * Returns true when the request was handled, even if only a dialog was shown. It returns false
     * when the action is off, the purchase flags are not enabled, or neither path applies. For
     * example, with the action on, purchase enabled, useWorkaround false and isRootSupported
     * false, it falls through to false.
     */
    fun tryLock(): Boolean {
        if (lockScreenActionEnabled && lockPolicy.getPurchaseFlags().enabled) {
            if (useWorkaround) {
                // The shell result arrives later, so true is returned before it is known whether
                // the key press worked.
                app.launch {
                    // press the power key through a root shell
                    val success =
                            suspendCoroutine<Boolean> {
                                // Suspends until RootCheckCallback resumes the continuation with
                                // the shell outcome.
                                Shell.su("input keyevent 26")
                                        .submit(RootCheckCallback(it))
                            }
                    if (!success) {
                        // On failure, devices where isRootSupported holds are steered to the
                        // accessibility service and others to the root dialog.
                        if (isRootSupported) {
                            showAccessibilityDialog()
                        } else {
                            showRootDialog()
                        }
                    }
                }
                return true
            }

            if (isRootSupported && SdkVersionFlags.isAtLeastPie) {
                val service = LockScreenService.getInstance()
                if (service == null) {
                    // Listed as enabled in secure settings yet with no running instance, so the
                    // broken-service dialog is shown rather than the enable prompt.
                    if (isAccessibilityServiceEnabled()) {
                        showServiceNotEnabledDialog()
                    } else {
                        showAccessibilityDialog()
                    }
                    return true
                }
                // A failed lock is reported, yet the request still counts as handled.
                if (!service.lockScreen()) {
                    ErrorReporter.showUnknownError(app.context)
                }
                return true
            }
        }
        return false
    }

    /** Asks for a root shell; without root the root dialog says so (the typed command "mydeviceisrooted"). */
    fun showRootedStatus() {
        app.launch {
            if (!suspendCoroutine<Boolean> { Shell.su("id").submit(RootCheckCallback(it)) }) showRootDialog()
        }
    }

    private fun showServiceNotEnabledDialog() {
        val context = app.context
        app.dialogManager.show(false, AccessibilityBrokenAction(context))
    }

    private fun showRootDialog() {
        val dialogManager = app.dialogManager
        dialogManager.show(false, RootAccessDeniedDialogAction.instance)
    }

    private fun showAccessibilityDialog() {
        val dialogManager = app.dialogManager
        dialogManager.show {
            setTitle(R.string.dialog_accessibility_lock_title)
            setIconRes(R.drawable.dialog_icon_lock_screen_tint, false)
            setMessage(R.string.dialog_accessibility_lock_message)
            // With the workaround on, toggling writes false, so later locks take the service path
            // once the listener updates the field. Settings open only if the service is not
            // already enabled.
            setPositiveButton(R.string.action_enable) { view ->
                if (useWorkaround) {
                    toggleWorkaroundPreference()
                }
                if (!isAccessibilityServiceEnabled()) {
                    openAccessibilitySettings(view)
                }
            }
            setDismissAction()
        }
    }

    private fun openAccessibilitySettings(view: View?) {
        val appContext = app.context
        val settingsUri = ComponentName(appContext, LockScreenService::class.java).flattenToString()
        val settingsIntent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        settingsIntent.withSettingsFragment(settingsUri)
        settingsIntent.addTaskFlags()
        settingsIntent.sourceBounds = view?.screenBounds
        // Falls back to the slide-in animation when no clip-reveal options can be built from the
        // view.
        val activityOptions = ViewAnimations.makeClipRevealOptions(view) ?: ViewAnimations.makeSlideInBottomOptions(appContext)
        try {
            appContext.startActivity(settingsIntent, activityOptions)
        } catch (ex: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(appContext)
        } catch (ex: Exception) {
            ErrorReporter.reportUnknownError(appContext, ex)
        }
    }

    // endregion
}
