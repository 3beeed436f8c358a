/*
 * Builds the launcher's shared services once from a config, exposes them as fields and acts as a
 * main-thread coroutine scope. Fields initialize top to bottom, so each service can only take
 * those declared above it. Shutdown goes through onDone, which notifies listeners, cancels the
 * scope and closes the database.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences

import app.launcher.Analytics
import app.launcher.ActivityEventHub
import app.launcher.ClockSettings
import app.launcher.ConnectivityMonitor
import app.launcher.EventBus
import app.launcher.EventLogger
import app.launcher.FavoritesLayout
import app.launcher.PermissionManager
import app.launcher.RatePrompt
import app.launcher.UserCache

import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.savesystem.BooleanPreference
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.AppEnvironment
import dralalio.launcher.scrollbar.ScrollbarSections

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Delegating to MainScope makes coroutines launched on this object run on the main dispatcher
 * under a supervisor job, so one failing child does not cancel the others.
 */
open class CoreComponent(args: LauncherComponent.Config) : CoroutineScope by MainScope(), DoneCallback {
    val context: Context = args.context
    val database: Database = args.database
    val preferences: SharedPreferences = args.preferences
    val saveManager: AppEnvironment = args.repository
    val remoteConfig get() = saveManager
    val preferenceStore: BooleanPreference = BooleanPreference(preferences)
    // Shared instance with all four builder options switched on
    val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true; coerceInputValues = true; serializersModule = dralalio.launcher.backend.model.common.webSocketMessages }
    val eventBus: EventBus = EventBus()

    private val lifecycleObservers = ArrayList<DoneCallback>()

    val connectivity: ConnectivityMonitor = ConnectivityMonitor(context)
    val activityEventHub: ActivityEventHub = ActivityEventHub()
    val permissionManager: PermissionManager = PermissionManager(context, activityEventHub)
    val analytics: Analytics = Analytics(activityEventHub.registry)

    val dialogManager: DialogManager = DialogManager(context)
    fun dialogHolder() = dialogManager
    val homeScreenManager: RatePrompt = RatePrompt(activityEventHub, context, preferences, saveManager)
    val eventLogger: EventLogger = EventLogger(context, preferences)
    val favoritesLayout: FavoritesLayout = FavoritesLayout(context, preferences)
    val userCache = UserCache.get(context)
    val iconManager: AdaptiveIconManager = AdaptiveIconManager(context, preferences, userCache)
    /**
     * Passing this here hands ClockSettings an object whose later fields, such as
     * scrollbarController and any subclass fields, are still null while its constructor runs.
     */
    val controller: ClockSettings = ClockSettings(this)
    val scrollbarController: ScrollbarSections = ScrollbarSections(context)
    fun addListener(listener: DoneCallback) {
        // Listeners are kept in insertion order with no duplicate check, so one added twice gets
        // onDone twice.
        lifecycleObservers.add(listener)
    }
    /**
     * Listeners run first, while the scope and database are still open; after cancel, any
     * coroutine launched on this scope is cancelled at once.
     */
    override fun onDone() {
        lifecycleObservers.forEach { it.onDone() }
        cancel()
        database.close()
    }
}
