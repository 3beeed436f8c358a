package app.launcher

import android.view.View
import androidx.core.content.edit
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.scrollbar.SectionIndex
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

    private var adapterRef = AtomicReference<BlacklistEntry>(AppListAdapter(component, component.favoritesLayout.favoritesHeight))
    private var searchBar: FabImage? = null
    private val active = true

    init {
        toolbarVisible = component.preferences.getBoolean("KEY_TOOLBAR", false)
        searchBar = if (toolbarVisible) null else FabImage(context, R.drawable.zliq_search)
        setupGrid()
        component.purchaseManager.addPurchaseStateListener(this)
    }

    override val isHeaderEnabled: Boolean
        get() = false

    override fun hasSearchBar(): Boolean {
        return true
    }

    override fun getSearchBar(): FabImage? {
        return searchBar
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val hsiList = withContext(Dispatchers.Default) {
            val map = launcher.ratingPrompt.getSortedItems()
            launcher.iconCache.loadAll()
            val list = SectionIndex(launcher, map.size)
            list.addHeader(launcher.providers.header)
            list.addItem(adapterRef.get())
            for (app in map) {
                var ms: AppRow = AppRow(launcher, 0, app)
                if (app is AppItem) {
                    ms = launcher.notificationController.decorateRow(launcher, ms)
                }

                list.addItem(ms)
            }

            if (launcher.purchaseManager.getPurchaseFlags().visible) {
                list.addItem(AppRow(launcher, 0, PlaceholderItem(launcher, 20)))
            }
            list.addItem(AppRow(launcher, 0, PlaceholderItem(launcher, 21)))
            list
        }

        items = hsiList.items
        decorations = hsiList.sections

        launcher.scrollBar.updateList(decorations)
    }

    override fun onLongClick(v: View): Boolean {
        launcher.modelManager.refresh()
        return true
    }

    override fun onAppListChanged(apps: FavoritesLayout) {
        val adapter = AppListAdapter(launcher, apps.favoritesHeight)
        adapterRef.set(adapter)
        if (itemList.isNotEmpty()) {
            itemList[0] = adapter
            if (manager.contains(this)) {
                manager.notifyItemChanged(0)
            }
        }
    }

    override fun onViewShown(v: View) {
        super.onViewShown(v)
        launcher.modelManager.refresh()
    }

    override fun isActive(): Boolean {
        return active
    }

    override fun onPurchaseStateChanged(prev: PurchaseFlags) {
        refreshItems()
    }

    fun toggleSearchBar() {
        toolbarVisible = !toolbarVisible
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
