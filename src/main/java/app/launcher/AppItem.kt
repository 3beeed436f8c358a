/*
 * Wraps one installed app as a launcher item whose state is copied from an AppInfo by bindInfo,
 * both at construction and on later rebinds. Flag bits, timestamp, title, label and rank come from
 * that AppInfo, and availability, visibility and drag checks all test the stored flags integer.
 * The launch, uninstall and usage-settings actions each build an Intent and start it through the
 * item's context. The details action is passed to preferenceStore2. Failures are reported through
 * ErrorReporter or the details dialog rather than thrown. The launch and usage intents are held
 * once and reused, so each launch overwrites their sourceBounds.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations

class AppItem(core: CoreComponent, info: AppInfo) : ItemInfo(
    core, PackageUser(core, info), EntryKey(info.position, 0)
) {
    /**
     * Raw bits copied from AppInfo.flags by bindInfo; extractKind, isDragging, isAvailable and
     * isVisible all read this value.
     */
    internal var flags = 0

    override fun extractKind(): Long = flags.toLong()

    /** The system's usage screen for one app exists from Android 10. */
    fun isUsageAvailable() = SdkVersionFlags.isAtLeastAndroid10

    /**
     * Any exception, not only a missing activity, ends in the activity-not-found message.
     */
    fun showUsageStats(view: android.view.View?) {
        val intent = android.content.Intent(android.provider.Settings.ACTION_APP_USAGE_SETTINGS)
            .putExtra(android.content.Intent.EXTRA_PACKAGE_NAME, key.packageName)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent, ViewAnimations.makeClipRevealOptions(view))
        } catch (e: Exception) {
            ErrorReporter.showActivityNotFound(context)
        }
    }
    /**
     * Set from the 8 bit of AppInfo.flags in bindInfo; it blocks dragging and is also what
     * isSystemApp returns.
     */
    private var _isInstant = false
    var timestamp = 0L
        private set
    /**
     * Without this JvmName the property getter would have the same JVM signature as the explicit
     * getAppInfo() below.
     */
    @get:JvmName("appInfoKey")
    val appInfo = ComponentKey(getContainer(), info.className)
    /**
     * Read through value in onOpen, which sets its sourceBounds on every launch.
     */
    private val launchIntent = LauncherShortcuts.lazy { createLaunchIntent() }

    // Usage settings for this package; null unless a resolving activity has application flags set
    private val appUsageIntent = LauncherShortcuts.lazy {
        // When isAtLeastPie is false, no usage intent is offered and the value is null.
        if (SdkVersionFlags.isAtLeastPie) {
            val isPrivate = SdkVersionFlags.isAtLeastAndroid10
            val intent = Intent(Settings.ACTION_APP_USAGE_SETTINGS)
                .putExtra(Intent.EXTRA_PACKAGE_NAME, appInfo.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pm = context.packageManager
            // Example: if two activities resolve and only the second has nonzero application
            // flags, the intent is returned; if every entry's flags are 0 or null, the loop falls
            // through to null.
            val activities = pm.queryIntentActivities(intent, 0)
            if (activities.isNotEmpty()) {
                for (resolveInfo in activities) {
                    val flags = resolveInfo?.activityInfo?.applicationInfo?.flags ?: 0
                    if (flags != 0) {
                        return@lazy intent
                    }
                }
            }
            null
        } else null
    }

    /**
     * NEW_TASK lets the intent start from a non-Activity context, and RESET_TASK_IF_NEEDED resets
     * an existing task of the app when needed.
     */
    private fun createLaunchIntent(): Intent {
        return Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(appInfo.componentName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }

    /**
     * Starts the intent from appUsageIntent with sourceBounds set to the view's screen bounds;
     * when that value is null, only the generic error is shown.
     */
    fun launchApp(v: View) {
        appUsageIntent.value?.apply {
            val context = context
            this.addTaskFlags()
            sourceBounds = v.screenBounds
            // Slide-in options from the context are used when clip-reveal options for the view are
            // null.
            val options = ViewAnimations.makeClipRevealOptions(v) ?: ViewAnimations.makeSlideInBottomOptions(context)
            try {
                context.startActivity(this, options)
            } catch (ex: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
            } catch (ex: Exception) {
                ErrorReporter.reportUnknownError(context, ex)
            }
        } ?: ErrorReporter.showUnknownError(context)
    }

    /**
     * Any exception during the DAO lookup or decoding yields null, the same as a missing icon; a
     * decoded drawable is enabled only while isAvailable holds.
     */
    override fun createIcon(): Drawable? {
        return try {
            app.database.itemDao().getIcon(info.id)?.run {
                AdaptiveIconManager.decodeBitmapDrawable(this)?.apply {
                    isEnabled = isAvailable
                }
            }
        } catch (ex: Exception) {
            null
        }
    }

    /** An installed app may be renamed, given another icon or removed. */
    override fun isDeletable(): Boolean = isVisible()
    /**
     * Reading this evaluates appUsageIntent.value, which may query the package manager.
     */
    val hasAppUsageIntent: Boolean
        get() = appUsageIntent.value != null
    override fun canPin(): Boolean = true
    /**
     * Example: flags 0x48 has the 0x40 bit set, so the item counts as dragging.
     */
    override fun isDragging(): Boolean = flags and 0x40 != 0
    override fun canDrag(): Boolean = !_isInstant
    override fun isPersistable(): Boolean = true
    /**
     * Computed once during construction, so later changes to the user's enabled state are not
     * reflected in this item.
     */
    private val isUserEnabled = core.userCache.isEnabledForUser(appInfo.user)

    /**
     * Runs after the property initializers above, so appInfo already exists when bindInfo compares
     * the component against it.
     */
    init {
        bindInfo(info)
    }

    /**
     * Any exception, including one thrown by open for the item, leads to the details dialog when
     * the app is hidden and a view exists, and otherwise to the not-available message.
     */
    override fun onOpen(launcher: LauncherComponent, view: View?, item: BlacklistEntry?, args: Bundle?) {
        try {
            if (isUserEnabled) {
                launchIntent.value.sourceBounds = view?.screenBounds
                ActivityStarter.startActivity(context, launchIntent.value, args)
            } else {
                launcher.preferenceStore2.launchActivity(appInfo, view?.screenBounds, args)
            }
            item?.let { open(launcher, it) }
        } catch (ex: Exception) {
            if (!isVisible() && view != null) {
                DetailsDialog.showFromView(launcher, view, this)
            } else {
                ErrorReporter.showAppNotAvailable(context)
            }
        }
    }

    fun getAppInfo() = appInfo
    /**
     * True only when none of the 0x580 bits are set. Example: flags 0x80 is still visible but
     * unavailable, while flags 0x100 clears both this and isVisible.
     */
    val isAvailable get() = flags and 0x580 == 0
    val isSystemApp get() = _isInstant
    override fun isVisible(): Boolean = flags and 0x300 == 0

    override fun onBoundsChanged(launcher: LauncherComponent, bounds: Rect, args: Bundle?) {
        launcher.preferenceStore2.startAppDetails(appInfo, bounds, args)
    }

    /**
     * A package or class mismatch makes require throw IllegalArgumentException before any field
     * changes. Only rank, label and title-related data come from info; the icon is passed as null.
     */
    fun bindInfo(info: AppInfo) {
        require(appInfo.packageName == info.packageName &&
                appInfo.className == info.className) {
            "Component name doesn't match: " +
                    "${appInfo.componentName} vs ${ComponentName(info.packageName, info.className)}"
        }
        this._isInstant = info.flags and 8 != 0
        this.flags = info.flags
        this.timestamp = info.lastUpdate
        bind(
            info.position,
            info.title,
            info.label,
            icon = null,
            position = 0,
            cat = AlphabetSection(info.label),
            column = 0,
            row = info.rank
        )
    }

    /**
     * ACTION_DELETE is tried first, and setData replaces the package URI with one that carries the
     * class name as its fragment. Only ActivityNotFoundException triggers the
     * ACTION_UNINSTALL_PACKAGE retry; a second failure is shown and logged, and other exceptions
     * propagate.
     */
    override fun onItemRemoved(launcher: LauncherComponent) {
        val uri = Uri.parse("package:${appInfo.packageName}")
        try {
            val intent = Intent(Intent.ACTION_DELETE, uri)
                .setData(Uri.fromParts("package", appInfo.packageName, appInfo.className))
                .putExtra("android.intent.extra.USER", appInfo.user)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (ex: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
                ex.logError()
            }
        }
    }
}
