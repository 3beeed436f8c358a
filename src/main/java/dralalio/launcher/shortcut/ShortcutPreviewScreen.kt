/*
 * Builds the shortcut preview page. On Dispatchers.Default it groups the shortcut manager's
 * shortcuts by providing package and user, keeping at most eight per group. It then sorts the
 * groups by label and flattens them into a sectioned list that starts with one AppListAdapter
 * item. The inner AppGroup reads the outer screen's package manager, label formatter and icon
 * factory, so init sets those before any group is created. The header action emits LAUNCH_SETTINGS
 * on the activity event hub.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.SectionFactory
import app.launcher.AppListAdapter
import app.launcher.AbstractLauncherItem
import app.launcher.ItemFlags
import app.launcher.ItemInfo
import app.launcher.BlacklistEntry
import app.launcher.LabelFormatter
import app.launcher.PackageUser
import app.launcher.PageType
import app.launcher.StatusBarAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShortcutPreviewScreen(launcher: LauncherComponent) : AbstractLauncherItem(launcher, PageType.SHORTCUT_PREVIEW) {

    private val header = ItemFlags(context.getText(R.string.long_press_shortcut_prompt))
    private val iconFactory: IconBitmapFactory
    private val adapter: LabelFormatter
    private val packageManager: PackageManager

    init {
        this.iconFactory = launcher.iconManager.getBitmapFactory()
        this.adapter = LabelFormatter(launcher)
        this.packageManager = launcher.context.getPackageManager()
    }

    override fun getHeader(): ItemFlags {
        return this.header
    }

    override fun onActionClicked(): Boolean {
        launcher.activityEventHub.launchActivity.tryEmit(StatusBarAction.LAUNCH_SETTINGS)
        return true
    }

    fun getPackageManager(): PackageManager {
        return this.packageManager
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Grouping, sorting and list building run on Dispatchers.Default. Only the finished
        // SectionFactory comes back to the caller's context.
        val sectionFactory = withContext(Dispatchers.Default) {
            // Shortcuts grouped by the app that provides them
            val map = HashMap<PackageUser, AppGroup>()
            val launcher = launcher
            // Each item's key is the PackageUser that provides the shortcut.
            for (item in launcher.shortcutManager.getShortcuts(this@ShortcutPreviewScreen.getIconFactory())) {
                val packageUser = item.key
                // If the ApplicationInfo lookup throws NameNotFoundException, that package gets no
                // group and its shortcuts are dropped. Failures are not cached, so the lookup
                // repeats for each of that package's shortcuts.
                val group = map[packageUser] ?: try {
                    val g = AppGroup(packageUser, getPackageManager().getApplicationInfo(packageUser.packageName, 128))
                    map[packageUser] = g
                    g
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
                group?.addEntry(item)
            }
            val builder = SectionFactory(
                launcher,
                30
            )
            // Added before any group, so this item always comes first in the list.
            builder.addItem(AppListAdapter(launcher, 0))
            // Sorting gives a stable group order, since HashMap iteration order is unspecified.
            // Shortcuts inside a group keep the order in which they were added.
            for (group in map.values.sortedWith(
                AppGroupComparator()
            )) {
                for (entry in group.getItems()) {
                    builder.addItem(entry)
                }
            }
            builder
        }
        // The built items and their sections replace the page's current items and decorations.
        updateItems(sectionFactory.items)
        decorations = sectionFactory.sections
    }

    fun getAdapter(): LabelFormatter {
        return this.adapter
    }

    fun getIconFactory(): IconBitmapFactory {
        return this.iconFactory
    }

    /**
     * Holds one package-and-user's shortcuts under a single ShortcutPreviewHeader.
     */
    inner class AppGroup(private val packageKey: PackageUser, private val applicationInfo: ApplicationInfo) {

        private val header: ShortcutPreviewHeader = ShortcutPreviewHeader(
            launcher,
            getPackageManager(),
            this.applicationInfo,
            this.packageKey,
            getAdapter(),
            getIconFactory()
        )

        /**
         * Read once from the header at construction. It is the key AppGroupComparator sorts by.
         */
        val packageLabel: String = this.header.label

        private val entries = ArrayList<ItemInfo>(8)

        /**
         * Returns the header, then one ShortcutClickAction per kept shortcut, each sharing the
         * header's scrollbar state. For example, three shortcuts give four items.
         */
        fun getItems(): List<BlacklistEntry> {
            val list = ArrayList<BlacklistEntry>(this.entries.size + 1)
            list.add(this.header)
            for (entry in this.entries) {
                list.add(ShortcutClickAction(launcher, entry, this.header.getScrollbarState()))
            }
            return list
        }

        // Keeps at most 8 shortcuts per app
        fun addEntry(item: ItemInfo) {
            // The limit applies per package and user. Shortcuts after the eighth are ignored, so
            // the first eight from getShortcuts' iteration are kept.
            if (this.entries.size < 8) {
                this.entries.add(item)
            }
        }
    }

    companion object
}
