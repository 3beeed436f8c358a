/*
 * Keeps the launcher's light and dark theme choices in shared preferences and turns them into the
 * AppCompat night mode, style resource IDs, summary labels and a LiveData stream of the current
 * ArtworkListener theme. The constructor registers with the core component as a listener, applies
 * the night mode and computes the dark-text flag, so this state is ready before any getter is
 * read. A wallpaper check runs WallpaperUpdateTask and writes its result to preferences. That
 * result then updates, in order, the night mode, the text colour, a home-activity recreate and the
 * observed theme. Other methods forward calls to WallpaperManager or open selection dialogs built
 * around this instance.
 */
package app.launcher

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.IBinder
import android.view.View
import dralalio.launcher.util.LauncherShortcuts
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.DoneCallback
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/** Manages the light and dark theming of the launcher and access to the wallpaper. */
open class ThemingManager(val launcher: CoreComponent)
        : DoneCallback {

    internal val context: Context = launcher.context

    internal val prefs = launcher.preferences

    /**
     * Loaded once from preferences at construction; after that only updateCurrentTheme assigns it.
     */
    var currentTheme = ArtworkListener.fromPreferences(context, prefs)
        private set

    /**
     * The setter updates the field at once and saves it with apply(), but it does not reapply the
     * night mode or the theme.
     */
    internal var useBlackAsDarkTheme = prefs.getBoolean(PREF_USE_BLACK_AS_DARK_THEME, false)
        set(value) {
            field = value
            prefs.edit().apply {
                putBoolean(PREF_USE_BLACK_AS_DARK_THEME, value)
            }.apply()
        }

    /**
     * Starts equal to currentTheme; updateCurrentTheme compares the two to tell whether observers
     * are seeing the current theme or one pushed through applyTheme.
     */
    private val themeLiveData = MutableLiveData(currentTheme)

    private val wallpaperManager = WallpaperManager.getInstance(context)

    /**
     * Set only by updateDarkText from the text mode and the stored wallpaper flag; themeTextRes
     * and darkTextLabel read it.
     */
    var isDarkText = false
        private set

    init {
        // Handing out this from the constructor happens before subclass initialisers have run,
        // which lint flags; the suppression accepts that.
        @Suppress("LeakingThis")
        launcher.addListener(this)

        // Both calls read only preferences, so they work here before any wallpaper check has
        // stored its flags.
        applyNightMode()

        updateDarkText()
    }

    /**
     * Read from preferences on every access rather than cached; a stored value outside the known
     * modes makes the label and night-mode methods throw SwitchCaseException.
     */
    private val darkBackgroundMode: Int
        get() = prefs.getInt(PREF_DARK_BACKGROUND_MODE,
                DARK_MODE_FOLLOW_WALLPAPER)

    private val darkTextMode: Int
        get() = prefs.getInt(PREF_DARK_TEXT_MODE,
                DARK_TEXT_MODE_FOLLOW_BACKGROUND)

    /**
     * Example: with follow-wallpaper on Android 10 and the black theme enabled, the result is the
     * auto label with the black-theme title placed inside summary_brackets.
     */
    val backgroundColorSummary: CharSequence
        get() = backgroundColorLabel(darkBackgroundMode)
                .let {
                    if (useBlackAsDarkTheme) {
                        context.getString(R.string.summary_brackets,
                                it, context.getText(R.string.use_amoled_theme_title))
                    } else it
                }

    fun themeResId() = settingsThemeRes

    val settingsThemeRes: Int
        get() = if (useBlackAsDarkTheme) R.style.Theme_Q_Settings_DarkTextOnBlack
            else R.style.Theme_Q_Settings

    val blackThemeRes: Int
        get() = if (useBlackAsDarkTheme) R.style.Theme_Launcher_Black_DarkText
                else R.style.Theme_Launcher_Black

    /**
     * Four combinations: the black-theme flag picks the on-black pair, and isDarkText picks dark
     * or light text within that pair.
     */
    val themeTextRes: Int
        get() = if (useBlackAsDarkTheme) {
            if (isDarkText) R.style.Theme_Launcher_DarkTextOnBlack
                    else R.style.Theme_Launcher_LightTextOnBlack
        } else {
            if (isDarkText) R.style.Theme_Launcher_DarkText
                    else R.style.Theme_Launcher
        }

    /**
     * Only the follow-background mode adds the resolved colour, e.g. follow-background with dark
     * text gives the follow label with the dark label in brackets; the fixed modes already name
     * their colour.
     */
    val darkTextLabel: CharSequence
        get() = darkTextMode
                .let { mode ->
                    getDarkModeText(mode)
                            .let {
                                if (mode != DARK_TEXT_MODE_FOLLOW_BACKGROUND) it
                                else context.getString(R.string.summary_brackets, it,
                                        context.getString(if (isDarkText) R.string.text_color_dark
                                                else R.string.text_color_light))
                            }
                }

    val themeLiveDataValue: MutableLiveData<ArtworkListener>
        get() = themeLiveData

    internal val isWallpaperDarkText: Boolean
        get() = prefs.getBoolean(PREF_WALLPAPER_DARK_TEXT, false)

    internal val isWallpaperDarkBackground: Boolean
        get() = prefs.getBoolean(PREF_WALLPAPER_DARK_BACKGROUND, false)

    /**
     * Before Nougat there is no isSetWallpaperAllowed check, so setting a wallpaper is treated as
     * permitted.
     */
    private val canSetWallpaper: Boolean
        get() = if (SdkVersionFlags.isAtLeastNougat) wallpaperManager.isSetWallpaperAllowed
                else true

    internal fun getDarkModeText(mode: Int): CharSequence {
        return context.getText(when (mode) {
            DARK_TEXT_MODE_FOLLOW_BACKGROUND -> R.string.text_color_follow_background
            DARK_TEXT_MODE_ALWAYS_WHITE -> R.string.text_color_light
            DARK_TEXT_MODE_ALWAYS_DARK -> R.string.text_color_dark
            else -> throw SwitchCaseException(mode)
        })
    }

    /**
     * Maps the stored background mode onto the process-wide AppCompat default night mode.
     */
    internal fun applyNightMode() {
        val darkMode: Int = darkBackgroundMode
        AppCompatDelegate.setDefaultNightMode(when (darkMode) {
            DARK_MODE_ALWAYS_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            DARK_MODE_ALWAYS_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            DARK_MODE_FOLLOW_WALLPAPER, DARK_MODE_AUTO -> when {
                // This parses as (Android 10 or later and not AUTO) or wallpaper not dark.
                // Example: AUTO on Android 10 with a dark wallpaper skips this branch and forces
                // night, while FOLLOW_WALLPAPER on Android 10 always lands here whatever the
                // wallpaper flag says.
                SdkVersionFlags.isAtLeastAndroid10 && darkMode != DARK_MODE_AUTO || !isWallpaperDarkBackground -> {
                    // Follow the system setting where supported, otherwise stay light
                    if (SdkVersionFlags.isAtLeastPie) {
                        // On Pie and later this follows the system; older versions stay light even
                        // in the follow modes.
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    } else AppCompatDelegate.MODE_NIGHT_NO
                }
                else -> AppCompatDelegate.MODE_NIGHT_YES
            }
            else -> throw SwitchCaseException(darkMode)
        })
    }

    /**
     * FOLLOW_WALLPAPER gets a different label for each SDK level, while AUTO reuses the Pie label;
     * the chosen resource ID goes through getText, so any styling in the string is kept.
     */
    internal fun backgroundColorLabel(darkMode: Int): CharSequence {
        return when (darkMode) {
            DARK_MODE_FOLLOW_WALLPAPER -> when {
                SdkVersionFlags.isAtLeastAndroid10 -> R.string.theme_auto
                SdkVersionFlags.isAtLeastPie -> R.string.theme_follow_wallpaper
                else -> R.string.theme_follow_wallpaper_legacy
            }
            DARK_MODE_ALWAYS_DARK -> R.string.theme_always_dark
            DARK_MODE_ALWAYS_LIGHT -> R.string.theme_always_light
            DARK_MODE_AUTO -> R.string.theme_follow_wallpaper
            else -> throw SwitchCaseException(darkMode)
        }.let(context::getText)
    }

    /**
     * Example: if applyTheme has pushed a theme other than currentTheme, the new theme is only
     * stored and observers keep the pushed one; otherwise the new theme is published at once.
     */
    internal fun updateCurrentTheme(theme: ArtworkListener) {
        val notifyObservers = themeLiveData.value == currentTheme
        currentTheme = theme
        if (notifyObservers) applyTheme(theme)
    }

    /**
     * Defaults to the stored mode; a passed mode overrides it for this computation only.
     * Follow-background uses the wallpaper flag that checkWallpaperUpdate stores.
     */
    internal fun updateDarkText(mode: Int = darkTextMode) {
        isDarkText = when (mode) {
            DARK_TEXT_MODE_FOLLOW_BACKGROUND -> isWallpaperDarkText
            DARK_TEXT_MODE_ALWAYS_DARK -> true
            DARK_TEXT_MODE_ALWAYS_WHITE -> false
            else -> throw SwitchCaseException(mode)
        }
    }

    /**
     * The callback compares the result with the stored flags before writing, so only a changed
     * flag triggers a night-mode update or a home-activity recreate. Preferences are written first
     * because applyNightMode and updateDarkText read them back instead of using the result
     * directly.
     */
    fun checkWallpaperUpdate(forceUpdate: Boolean) {
        WallpaperUpdateTask(launcher, wallpaperManager, forceUpdate) { update ->
            val updateDarkBackgroundMode = isWallpaperDarkBackground != update.isDarkBackground
            val updateDarkText = isWallpaperDarkText != update.isDarkText
            prefs.edit().apply {
                putInt(PREF_WALLPAPER_ID, update.id)
                update.theme.saveTo(this)
                if (updateDarkBackgroundMode) putBoolean(PREF_WALLPAPER_DARK_BACKGROUND,
                        update.isDarkBackground)
                if (updateDarkText) {
                    putBoolean(PREF_WALLPAPER_DARK_TEXT, update.isDarkText)
                }
            }.apply()
            if (updateDarkBackgroundMode) applyNightMode()
            if (updateDarkText) {
                updateDarkText()
                // The emit runs in a coroutine on the launcher scope; tryEmit does not suspend and
                // drops the event if the flow cannot take it.
                launcher.launch {
                    launcher.activityEventHub.recreateActivity.tryEmit(
                            RecreateAction.RECREATE_HOME_ACTIVITY)
                }
            }
            // Runs last, so observers get the new theme after the night mode and text flag are
            // already updated.
            updateCurrentTheme(update.theme)
        }
    }

    /**
     * Hook for subclasses, reached through onDone from the listener registered in init.
     */
    protected open fun onThemeDone() {}

    override fun onDone() {
        onThemeDone()
    }

    /**
     * Passes false as forceUpdate; subclasses can override how they react.
     */
    open fun onWallpaperChanged() {
        checkWallpaperUpdate(false)
    }

    fun openWallpaperChooser(anchorView: View) {
        // When the device does not allow wallpaper changes, the chooser is not opened and a
        // generic error is shown.
        if (!canSetWallpaper) {
            ErrorReporter.showUnknownError(context)
            return
        }
        // An empty resource string means no preferred package; a non-empty one is only set on the
        // intent if that app is installed, otherwise the system resolves the intent.
        val packageName = context.getString(R.string.ui_walls_pkg).takeIf(String::isNotEmpty)
        val intent = Intent(Intent.ACTION_SET_WALLPAPER)
                .putExtra("com.android.launcher3.WALLPAPER_OFFSET", if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) 1 else 0)
                .putExtra("com.android.launcher3.WALLPAPER_FLAVOR", "focus_wallpaper")
                .apply { packageName?.takeIf { LauncherShortcuts.getApplicationInfoOrNull(context.packageManager, it) != null }
                        ?.let { `package` = it } }
        intent.addTaskFlags()
        // The source bounds and clip-reveal options let the opened activity animate from the
        // anchor view; default options are used when no clip reveal can be built.
        intent.sourceBounds = anchorView.screenBounds
        val options = ViewAnimations.makeClipRevealOptions(anchorView)
                ?: ViewAnimations.makeDefaultOptions(context)
        // ActivityNotFoundException is caught first to show its own message; any other failure is
        // reported with the exception.
        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        } catch (e: Exception) {
            ErrorReporter.showError(context, e)
        }
    }

    fun applyTheme(theme: ArtworkListener) {
        if (theme != themeLiveData.value) themeLiveData.value = theme
    }

    fun setWallpaperOffset(token: IBinder) {
        try {
            // Sets a horizontal offset of 0 and a vertical offset of 0.5; any exception is
            // ignored.
            wallpaperManager.setWallpaperOffsets(token, 0f, .5f)
        } catch (ignored: Exception) {}
    }

    fun suggestWallpaperDimensions() {
        // Runs on Dispatchers.Default, off the main thread; getRealSize gives the full display
        // size, including system decoration areas, which is then suggested as the wallpaper size.
        launcher.launch(Dispatchers.Default) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE)
                    as WindowManager
            val point = Point()
            windowManager.defaultDisplay.getRealSize(point)
            try {
                wallpaperManager.suggestDesiredDimensions(point.x, point.y)
            } catch (e: Exception) {
                ErrorReporter.logException(e)
            }
        }
    }

    fun getWallpaperManager(): WallpaperManager = wallpaperManager

    /**
     * Forwards the point as a COMMAND_TAP with z set to 0 and no extras bundle.
     */
    fun sendWallpaperTap(token: IBinder, point: Point) {
        wallpaperManager.sendWallpaperCommand(token, WallpaperManager.COMMAND_TAP,
                point.x, point.y, 0, null)
    }

    /**
     * The activity is held only through a weak reference; the stored background mode goes to the
     * builder with it.
     */
    fun showThemeDialog(activity: WeakReference<out Activity>) {
        launcher.dialogManager.showDialog(
                SelectionDialog(launcher, ThemeModeBuilder(this, darkBackgroundMode, activity)))
    }

    fun showDarkTextDialog() {
        launcher.dialogManager.showDialog(
                SelectionDialog(launcher, TextColorDialogLambda(this, darkTextMode)))
    }

    companion object {

        /**
         * Returns ThemingManagerLegacy on Oreo MR1 and later, and this base class below that.
         */
        fun create(launcher: CoreComponent): ThemingManager {
            return if (SdkVersionFlags.isAtLeastOreoMr1) ThemingManagerLegacy(launcher)
                    else ThemingManager(launcher)
        }

        /** Whether [context]'s theme draws dark text (its primary text colour is light-on-dark or not). */
        /** A dark background is one that takes light text. */
        fun isWallpaperDarkBackgroundOf(context: Context) = !isDarkTextFor(context)

        /**
         * True when the relative luminance of the theme's primary text colour is under 0.5,
         * meaning the text is dark.
         */
        fun isDarkTextFor(context: Context): Boolean =
            androidx.core.graphics.ColorUtils.calculateLuminance(resolveColor(context, android.R.attr.textColorPrimary)) < 0.5

        /** You must specify Activity context in order to get night-mode flag */
        fun isNightMode(context: Context) : Boolean {
            // require throws IllegalArgumentException for an Application context; other contexts
            // that are not activities still pass this check.
            require(context !is Application)
            // Masks uiMode down to the night bits, so an undefined night value counts as not
            // night.
            return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
        }

        private const val PREF_WALLPAPER_DARK_TEXT = "dralalio.launcher.key.WALLPAPER_DARK_TEXT"

        private const val PREF_DARK_BACKGROUND_MODE = "dralalio.launcher.key.DARK_BACKGROUND_MODE"

        private const val PREF_DARK_TEXT_MODE = "dralalio.launcher.key.DARK_TEXT_MODE"

        private const val PREF_USE_BLACK_AS_DARK_THEME = "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME"

        /**
         * Integer values stored under the background mode key; renumbering them would misread
         * values already saved.
         */
        private const val DARK_MODE_FOLLOW_WALLPAPER = 0

        private const val DARK_MODE_ALWAYS_LIGHT = 1

        private const val DARK_MODE_ALWAYS_DARK = 2

        private const val DARK_MODE_AUTO = 3

        /**
         * Text mode values reuse the same numbers as the background modes but are stored under
         * their own key.
         */
        private const val DARK_TEXT_MODE_FOLLOW_BACKGROUND = 0

        private const val DARK_TEXT_MODE_ALWAYS_WHITE = 1

        private const val DARK_TEXT_MODE_ALWAYS_DARK = 2

        /**
         * Written by checkWallpaperUpdate with each result's id; internal, so other classes in the
         * module can read it.
         */
        internal const val PREF_WALLPAPER_ID = "dralalio.launcher.key.WALLPAPER_ID"

        private const val PREF_WALLPAPER_DARK_BACKGROUND = "dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND"
    }
}
