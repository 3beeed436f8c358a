package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.savesystem.AppEnvironment
import dralalio.launcher.savesystem.Database
import dralalio.launcher.widget.WidgetManager
import app.launcher.ChangeMonitor
import app.launcher.FabController
import app.launcher.ProfileStore
import app.launcher.TaskerIntegration
import app.launcher.AtAGlanceController
import app.launcher.KustomVariableBridge
import dralalio.launcher.scrollbar.ScrollbarPresenter
import okhttp3.OkHttpClient

/**
 * The launcher's application-wide component: built once by [BootManager] from what the boot
 * loaded, and reached everywhere through [LauncherApplication.getComponent].
 */
class LauncherComponent(config: Config) : ServiceLocator(config) {
    /** Watches the wallpaper, locale and package changes that the boot does not see. */
    val backupManager = ChangeMonitor(this)
    val widgetManager = WidgetManager.create(this)
    val widgetController get() = widgetManager
    val lifecycleHelper get() = ratingPrompt
    val backAnimation get() = activityEventHub
    val manager get() = modelManager
    val pages get() = modelManager
    val widgetActions get() = widgetManager
    val iconSettings get() = iconManager
    val core: CoreComponent get() = this

    /** The grid's columns that the typed resize command sets. */
    val layoutSettings = dralalio.launcher.settings.LayoutSettings(preferences)

    /** The floating button's look: the current screen's icon and the wallpaper's colours. */
    val themeHelper = FabController(wallpaperManager)

    /** The home screen's pages and the list that shows the current one. */
    val modelManager = ProfileStore(this)

    /** The Tasker / Locale plug-in: the settings that an automation app edits (it watches for the automation apps from the start). */
    val shortcutHandler = TaskerIntegration(this)

    /** Kustom's variables: the screen shown and the media player. */
    val navigationHelper by lazy { KustomVariableBridge(this) }

    /** The glance row's model: the weather, the battery and the next event. */
    val drawerController by lazy { AtAGlanceController(this) }

    @get:JvmName("iconPackChooserValue")
    private val iconPackChooser by lazy { dralalio.launcher.icon.IconPackChooser(this) }

    /** The icon pack list and the custom icon picker of an app. */
    fun getIconPackChooser() = iconPackChooser

    /** Opens the home pages that the menus lead to. */
    val navigation get() = modelManager

    // The search page's names for the feeds
    val feedRegistry get() = shareModel

    /** The most-used apps, ranked again when their switch changes. */
    val widgetHost get() = mediator

    /** The app list, sorted again when the smart sort switch changes. */
    val appSorter get() = modelManager

    /** The settings' theme. */
    fun themeManager() = wallpaperManager

    /** The home's model, which the settings tell when they close. */
    fun launcherState() = modelManager

    /** Runs a callback for each activity that is alive (the settings' activity observer). */
    @get:JvmName("activityRegistry")
    val appConfig get() = activityEventHub

    /** The row picked up from the home list. */
    val toolbarController = app.launcher.ToolbarController(this)

    /** The long-press popup with the app's notifications and shortcuts, and the draft of its reply. */
    val draftHolder = app.launcher.NotificationCache(this)

    /** The popup shows through the dialog manager, on the activities that host its dialogs. */
    val dialogPresenter get() = dialogManager
    val activityTracker get() = dialogManager.activities
    val uiController get() = modelManager

    /** The alphabet scrollbar's model: its sections and whether it shows. */
    internal val scrollBar = ScrollbarPresenter(this, modelManager, themeHelper)

    // The pages are made once the component is whole: they reach it through modelManager
    init {
        modelManager.init()
    }

    /** What the boot loads before the component is built. */
    class Config(
        val context: Context,
        val preferences: SharedPreferences,
        val repository: AppEnvironment,
        val source: DatabaseSnapshot
    ) {
        val database: Database get() = source.database
    }
}
