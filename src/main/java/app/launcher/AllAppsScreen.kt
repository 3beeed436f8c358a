/*
 * Builds the launcher's all-apps page. It takes a sorted item list, drops entries found in the
 * widget feed, and turns it into a SectionIndex of rows headed by a favorites section and a list
 * adapter. That SectionIndex then feeds the page items and the scroll bar. A search FAB exists
 * only while the saved toolbar flag is off; toggling the flag flips it, saves it and reapplies
 * theme state.
 */
package app.launcher

import android.view.View
import androidx.core.content.edit
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.scrollbar.SectionIndex
import dralalio.launcher.scrollbar.IconItem
import dralalio.launcher.scrollbar.ItemKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

class AllAppsScreen(
    component: LauncherComponent,
    homeScreen: HomeScreen
) : AbstractLauncherItem(
    component,
    PageType.ALL,
    arrayOf(9),
    homeScreen
), PurchaseStateStore.PurchaseStateListener {

    private var toolbarVisible: Boolean = false

    /**
     * Holds the adapter added first after the header in each rebuild; onLayoutChanged replaces it
     * when the favorites height changes, so later rebuilds use the new one.
     */
    private var adapterRef = AtomicReference<BlacklistEntry>(AppListAdapter(component, component.favoritesLayout.favoritesHeight))
    private var searchBar: FabImage? = null
    private val active = true

    init {
        toolbarVisible = component.preferences.getBoolean("KEY_TOOLBAR", false)
        // With the toolbar shown there is no FAB, so settings returns null.
        searchBar = if (toolbarVisible) null else FabImage(context, R.drawable.zliq_search)
        component.purchaseManager.addPurchaseStateListener(this)
    }

    val isHeaderEnabled: Boolean
        get() = false

    fun hasSearchBar(): Boolean {
        return true
    }

    override val settings: FabImage?
        get() = searchBar

    override suspend fun updateHsiListAndScrollbarAsync() {
        // The list is built on Dispatchers.Default. Items, decorations and the scroll bar are set
        // only after withContext returns the finished result.
        val hsiList = withContext(Dispatchers.Default) {
            val map = launcher.ratingPrompt.getSortedItems().filterNot(launcher.shareModel.widgetFeed::contains)
            val list = SectionIndex(launcher, map.size)
            list.addHeader(IconItem(context.tinted(R.drawable.ic_star_24dp), context.getString(R.string.favorites), ItemKind.FAVORITES))
            list.addItem(adapterRef.get())
            for (app in map) {
                var ms: AppRow = AppRow(launcher, 0, app)
                // Only AppItem entries are decorated by the notification controller; other kinds
                // keep the plain AppRow.
                if (app is AppItem) {
                    ms = launcher.notificationController.decorateRow(launcher, ms)
                }

                list.addItem(ms)
            }

            // The placeholder with 20 is added only while the purchase flags report unowned; the
            // one with 21 is always appended last.
            if (launcher.purchaseManager.getPurchaseFlags().unowned) {
                list.addItem(AppRow(launcher, 0, PlaceholderItem(launcher, 20)))
            }
            list.addItem(AppRow(launcher, 0, PlaceholderItem(launcher, 21)))
            list
        }

        updateItems(hsiList.items)
        decorations = hsiList.sections

        launcher.scrollBar.setItems(decorations)
    }

    override fun onLongClick(v: View): Boolean {
        launcher.modelManager.notifyAllItemsChanged()
        return true
    }

    override fun onLayoutChanged(apps: FavoritesLayout) {
        val adapter = AppListAdapter(launcher, apps.favoritesHeight)
        adapterRef.set(adapter)
        // Before the first load itemList is empty, so only adapterRef changes and the next rebuild
        // picks it up. Otherwise slot 0 is replaced, and it is redrawn only when this screen is
        // the current one.
        if (itemList.isNotEmpty()) {
            itemList[0] = adapter
            if (manager.isSameScreen(this)) {
                manager.getAdapter().notifyItemChanged(0)
            }
        }
    }

    override fun register() {
        super.register()
        launcher.modelManager.notifyAllItemsChanged()
    }

    override val isAllowed: Boolean
        get() = active

    override fun onPurchaseStateChanged(prev: PurchaseFlags) {
        ensureLoaded()
    }

    fun toggleSearchBar() {
        toolbarVisible = !toolbarVisible
        // The search bar is swapped before applyState runs.
        setSearchBar(if (toolbarVisible) null else FabImage(context, R.drawable.zliq_search))
        launcher.preferences.edit {
            putBoolean("KEY_TOOLBAR", toolbarVisible)
        }
        launcher.themeHelper.applyState(this@AllAppsScreen)
    }

    fun setSearchBar(drawable: FabImage?) {
        this.searchBar = drawable
    }
}
