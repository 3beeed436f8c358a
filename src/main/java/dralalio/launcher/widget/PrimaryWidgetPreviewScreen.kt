/*
 * Builds a screen that lists installed widget providers grouped by package, opened through the
 * companion's launch unless the device is in safe mode. Creating the screen sends a pending
 * request to the widget manager, attach queues another, and register calls refreshPreview, which
 * calls ensureLoaded. The load queries providers on the IO dispatcher, drops some of them, and
 * builds one entry per package, sorted by title after a leading adapter item. A click either emits
 * a settings launch or, with no target, shows details of the current favorite.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.PackageManager
import android.graphics.Point
import app.launcher.AppListAdapter
import app.launcher.AttributeUtils
import app.launcher.AbstractLauncherItem
import app.launcher.DetailsDialog
import app.launcher.ErrorReporter
import app.launcher.ItemFlags
import app.launcher.ItemInfo
import app.launcher.LabelFormatter
import app.launcher.PageType
import app.launcher.StatusBarAction
import app.launcher.isReconfigurable
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.SectionIndex
import dralalio.launcher.util.LauncherShortcuts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrimaryWidgetPreviewScreen private constructor(
    component: LauncherComponent,
    val target: ItemInfo?,
    private val launchSettings: Boolean
) : AbstractLauncherItem(component, PageType.WIDGET_PREVIEW_PRIMARY), BaseModule.WidgetPreviewCallbacks {

    override val flags: ItemFlags = ItemFlags(context.getText(component.widgetManager.getAddWidgetStringRes()))
    private val widgetManager = component.widgetManager
    val minHeightPx: Int = AttributeUtils.getDimensionPixelSize(context, R.dimen.widget_preview_min_height)
    val maxHeightPx: Int = AttributeUtils.getDimensionPixelSize(context, R.dimen.widget_preview_max_height)
    val packageManager: PackageManager = context.packageManager
    val previewLoader: LabelFormatter = LabelFormatter(component)
    val iconCache: IconBitmapFactory = component.iconManager.createIconAdapter()

    val previewItem get() = target

    init {
        component.widgetManager.sendPendingRequest(this)
    }

    /**
     * Always returns true, so the click counts as handled in every branch. When launchSettings is
     * set, super.handleClick is never called.
     */
    override fun handleClick(): Boolean {
        if (launchSettings) {
            launcher.activityEventHub.launchActivity.tryEmit(StatusBarAction.LAUNCH_SETTINGS)
        } else if (super.handleClick() && target == null) {
            // Reached only when super.handleClick returned true and no target was given. The
            // current favorite may be null, and then nothing is shown.
            val itemInfo = launcher.shareModel.favoritesFeed.current
            if (itemInfo != null) {
                // The dialog is anchored at the screen centre. For example, a 1080x2400 display
                // gives Point(540, 1200), and integer division drops the half pixel on odd sizes.
                val widthPixels = context.resources.displayMetrics.widthPixels
                val heightPixels = context.resources.displayMetrics.heightPixels
                DetailsDialog.showAtPoint(launcher, Point(widthPixels / 2, heightPixels / 2), itemInfo)
            }
        }
        return true
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // The provider query and package manager lookups run off the caller's thread. Only the
        // finished SectionIndex comes back, and updateItems then runs in the caller's context.
        val scrollbarSections = withContext(Dispatchers.IO) {
            val installedProviders = widgetManager.getAllInstalledProviders()
            // HashMap keeps no order, so ordering comes only from the title sort below.
            val sortedMap = HashMap<String, MutableList<AppWidgetProviderInfo>>()
            val hsiList = ArrayList<WidgetPrimaryPreviewHsi>()
            val isEmuiDevice = LauncherShortcuts.isEmui()

            installedProviders.forEach {
                // Reconfigurable providers are left out on every device, not only on EMUI.
                if (!it.isReconfigurable()) {
                    if (isEmuiDevice) {
                        val pkg = it.provider.packageName
                        // On EMUI the substring match ignores case, so any package containing it
                        // in any casing is dropped, as are the listed system packages.
                        if (pkg.contains("huawei", ignoreCase = true) || excludedPackages.contains(pkg)) {
                            // Skips only this provider and works like continue, not like an exit
                            // from the whole block.
                            return@forEach
                        }
                    }
                    sortedMap.getOrPut(it.provider.packageName) { ArrayList() }.add(it)
                }
            }

            sortedMap.forEach { (pkg, providers) ->
                val info = LauncherShortcuts.getApplicationInfoOrNull(packageManager, pkg)
                // Packages whose application info cannot be resolved are dropped, along with all
                // their providers.
                if (info != null) {
                    hsiList.add(WidgetPrimaryPreviewHsi(launcher, this@PrimaryWidgetPreviewScreen, info, providers, iconCache))
                }
            }

            // The capacity counts the leading adapter item plus one entry per package. For
            // example, 3 packages give 4.
            SectionIndex(launcher, hsiList.size + 1).apply {
                addItem(AppListAdapter(launcher, 0))
                // sortedBy returns a new list, so hsiList itself stays unsorted.
                hsiList.sortedBy { it.title }
                    .forEach { addItem(it) }
            }
        }

        if (scrollbarSections.items.isEmpty()) {
            ErrorReporter.showUnknownError(launcher.context)
        }

        updateItems(scrollbarSections.items)
        decorations = scrollbarSections.sections
    }

    override fun register() {
        super.register()
        refreshPreview()
    }

    /** The installed widgets changed: the list loads again. */
    override fun refreshPreview() {
        ensureLoaded()
    }

    override fun attach() {
        super.attach()
        launcher.widgetManager.queueRequest(this)
    }

    companion object {
        /**
         * Consulted only on EMUI devices, together with the substring check.
         */
        private val excludedPackages = arrayOf("com.android.systemui", "com.android.gallery3d", "com.android.mediacenter", "com.android.settings")

        /** The widget picker from the settings ([hint]: from the home page's hint, where the picked widget stays in view). */
        fun ignoresPermission(launcher: LauncherComponent, hint: Boolean) = launch(launcher, null, !hint)

        fun launch(component: LauncherComponent, item: ItemInfo? = null, launchSettings: Boolean = false): Boolean {
            val context = component.context
            // In safe mode no screen is built, so no pending request is sent. The error is shown
            // and false is returned.
            return if (context.packageManager.isSafeMode) {
                ErrorReporter.showUnknownError(context)
                false
            } else {
                component.modelManager.setScreen(PrimaryWidgetPreviewScreen(component, item, launchSettings))
                true
            }
        }
    }
}
