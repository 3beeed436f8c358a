/*
 * Builds the launcher's central component at startup. The constructor starts three background
 * loads on the IO dispatcher inside its own main-thread scope: the save-system environment, shared
 * preferences and a pre-queried database snapshot. finishOnMainThread blocks until all three are
 * ready and wraps them into a LauncherComponent. It then applies a forced locale, night mode,
 * wallpaper and notification steps, runs version migrations keyed on a stored version code, and
 * picks a boot path from a stored boot state. Because loading begins at construction, creating the
 * manager early lets the loads overlap other startup work.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.savesystem.AppEnvironment
import dralalio.launcher.util.SdkVersionFlags
import app.launcher.FavoritesCallback
import app.launcher.FeatureFlags
import app.launcher.ReinitItemInfoTask
import app.launcher.AttributeUtils
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class BootManager(context: Context) : CoroutineScope {
    companion object {
        @Suppress("WeakerAccess")
        fun getBootState(preferences: SharedPreferences): Int {
            // Defaults to 0 when the key was never written. checkBootState treats 0 and 1 as its
            // two valid paths.
            return preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0)
        }
    }

    /**
     * Supplies the coroutine context through the override at the end, so the async loads below
     * become children of this scope.
     */
    private val scope = MainScope()
    /**
     * An Application is used as it is. Any other Context is replaced by its application context,
     * and that is what the loaders receive.
     */
    private val appContext = if (context is Application) context else context.applicationContext
    /**
     * Must stay below scope and appContext, because property initializers run in declaration order
     * and createPendingConfig needs both.
     */
    private val pendingConfig: PendingConfig = createPendingConfig(context = appContext)

    class PendingConfig(
        private val context: Context,
        private val saveSystemDeferred: Deferred<AppEnvironment>,
        private val preferencesDeferred: Deferred<SharedPreferences>,
        private val extraDeferred: Deferred<DatabaseSnapshot>
    ) {
        // All three loads already run concurrently, so the total wait equals the slowest load
        // whatever the await order. The order only decides which failure is thrown first if
        // several fail.
        suspend fun await() : LauncherComponent.Config  {
            val preferences = preferencesDeferred.await()
            val remoteConfig = saveSystemDeferred.await()
            val database = extraDeferred.await()
            return LauncherComponent.Config(
                context,
                preferences,
                remoteConfig,
                database
            )
        }
    }

    @Suppress("CheckResult")
    private fun migrate(component: LauncherComponent, oldVersion: Int, newVersion: Int) {
        val pref = component.preferences
        // Every preference change goes into this one editor, which is applied once at the end.
        // Other steps, such as destroying widgets or starting tasks, take effect immediately.
        val editor = pref.edit()

        // V119 : HIGH_USAGE_COUNT removed
        if (oldVersion <= 119) {
            editor.remove("dralalio.launcher.key.HIGH_USAGE_COUNT")
        }

        if (oldVersion <= 120) {
            component.widgetManager.destroy()
        }

        // Runs only below Nougat MR1 when N shortcuts were already marked initialized. In that
        // case the flag is moved over to the BP key.
        if (oldVersion <= 125 && !SdkVersionFlags.isAtLeastNougatMr1
                && pref.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)) {
            editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        // Branches are cumulative. An upgrade from 100 passes every one of them, so these later
        // resets override the flags written above.
        if (oldVersion <= 136) {
            editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        if (oldVersion <= 140) {
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        if (oldVersion <= 157) {
            editor.remove("dralalio.launcher.key.CHANGELOG_VERSION_CODE")
            // The remove and the put share one editor, so 156 is the value that ends up stored.
            editor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 156)
        }
        if (oldVersion <= 161) {
            editor.putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)
        }
        if (oldVersion < 290) {
            if (pref.getBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", false)) {
                editor.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", false)
            }
            editor.remove("dralalio.launcher.key.LIMIT_MOST_USED_APPS")
        }
        if (oldVersion < 340) {
            ReinitItemInfoTask(component, ReinitItemInfoTask.ReinitType.APP_FLAGS)
        }
        if (oldVersion < 390) {
            editor.remove("dralalio.launcher.key.WEATHER_ALLOW_LEGACY")
        }
        // The swap is cleared for anyone below 400. For 400 itself it is cleared only when
        // purchase flags aren't enabled. Example: oldVersion 400 with enabled flags keeps the
        // setting.
        if (oldVersion < 401) {
            if (pref.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
                    && (oldVersion < 400
                    || !component.purchaseManager.getPurchaseFlags().enabled)) {
                editor.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
            }
        }
        if (oldVersion < 410) {
            editor.remove("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR_UNDERNEATH_WHITE_TEXT")
            editor.remove("dralalio.launcher.key.WALLPAPER_IS_PRIMARY_TEXT_COLOR_LIGHT")
            // The first start time is taken from the package's install time, falling back to the
            // current time if the package name isn't found.
            component.updateChecker.setFirstStartTime(
                try {
                    component.context.packageManager
                            .getPackageInfo("dralalio.launcher", 0)
                            .firstInstallTime
                } catch (e: PackageManager.NameNotFoundException) {
                    System.currentTimeMillis()
                }
            )
            component.billingFlow.enableWeatherIfPro(component)
        }
        // Uses <= so version 430 itself is included, unlike the strict bounds around it.
        if (oldVersion <= 430) {
            editor.remove("dralalio.launcher.key.KEY_ATLEAST_NOUGAT_MR1_v2")
        }
        if (oldVersion < 424) {
            component.eventLogger.showAnalyticsDialog(component)
        }
        if (oldVersion < 450) {
            component.billingFlow.onInitialState(component)
            component.shortcutManager.resetAppShortcuts()
        }


        editor.apply()
        // Launched after the editor is applied, with both the old and the new version codes.
        component.launch(block = VersionUpgradeTask(oldVersion, component, newVersion))
    }

    private fun getOrInitVersionCode(component: LauncherComponent): Int {
        val preferences = component.preferences
        // Holds an integer code despite the key name. A value of 0 means nothing was ever stored.
        var prevVersionCode = preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0)

        if (prevVersionCode != 0)
            return prevVersionCode

        // A first run stores the current code 453, so migrateIfNeeded sees no difference and a
        // fresh install runs no migration.
        preferences.edit().apply {
            putInt("dralalio.launcher.key.VERSION_NAME", 453)
        }.apply()
        prevVersionCode = 453

        return prevVersionCode
    }

    /**
     * Returns true for state 0 or when the check is skipped, and false for 1. For any other value,
     * check throws IllegalStateException.
     */
    private fun checkBootState(component: LauncherComponent): Boolean {
        if (FeatureFlags.skipBootCheck()) {
            return true
        }
        return when (val bootState = getBootState(component.preferences)) {
            1 -> false
            else -> {
                // Any state other than 0 or 1 is invalid here.
                check(bootState == 0)
                true
            }
        }
    }

    private fun migrateIfNeeded(component: LauncherComponent) {
        val versionCode = getOrInitVersionCode(component)
        // Example: a stored 420 runs migrate(420, 453). A stored 453 with the force flag runs
        // migrate(452, 453), where no version branch matches. Only the editor apply and the
        // VersionUpgradeTask happen.
        when {
            453 != versionCode ->
                migrate(component, versionCode, 453)
            FeatureFlags.forceMigration() ->
                migrate(component, 452, 453)
        }
    }

    private fun createPendingConfig(context: Context): PendingConfig {
        // All three loaders start at once on the IO dispatcher and run in parallel.
        val waitSaveSystem = async(Dispatchers.IO,
            block = BootConfigContinuation(context))
        val waitBootPreferences = async(Dispatchers.IO,
            block = BootSharedPreferencesLoader(context))
        val waitExtra = async(Dispatchers.IO,
            block = PreQueriedDbLoader(context))
        return PendingConfig(context, waitSaveSystem, waitBootPreferences, waitExtra)
    }

    fun finishOnMainThread(): LauncherComponent {
        // Blocks the calling thread until the config is ready and every boot step below has
        // finished.
        return runBlocking {
            val component =
                pendingConfig.await().let {
                    // Handle Force Language.
                    it.preferences.getString("dralalio.launcher.key.FORCED_LOCALE", null)?.let { locale ->
                        AttributeUtils.setLocale(it.context.resources, Locale.forLanguageTag(locale))
                    }
                    // A stored language tag overrides the resources' locale before the component
                    // is constructed. With no stored value, the locale is left untouched.
                    LauncherComponent(it)
                }

            component.wallpaperManager.applyNightMode()

            component.wallpaperManager.checkWallpaperUpdate(false)

            component.notificationController.rebindIfConnected()

            if (FeatureFlags.reloadAllIcons()) {
                ReinitItemInfoTask(component, ReinitItemInfoTask.ReinitType.ALL_ICONS)
            }

            // Execute pending migrations if necessary.
            migrateIfNeeded(component)

            // True takes the FavoritesCallback path. State 1 instead starts backups and widget
            // listening, and reinitializes all labels when SystemStateTracker reports a change.
            if (checkBootState(component)) {
                FavoritesCallback(component, FeatureFlags.skipBootCheck())
            } else {
                component.backupManager.start()
                component.widgetManager.startListening()
                if (SystemStateTracker(component).hasStateChanged()) {
                    ReinitItemInfoTask(
                        component,
                        reinitType = ReinitItemInfoTask.ReinitType.ALL_LABELS
                    )
                }
            }

            if (FeatureFlags.showPurchaseOnBoot()) {
                component.purchaseManager.openPurchaseScreen(
                    null, PurchaseEntryPoint.UNKNOWN)
            }

            component
        }
    }

    /**
     * Exposes MainScope's context, so every async and launch inside this class runs in that scope.
     */
    override val coroutineContext: CoroutineContext get()
        = scope.coroutineContext
}
