package dralalio.launcher.icon

import android.graphics.drawable.Drawable

import dralalio.launcher.core.AppCore
import shared.BaseSearchScreen
import shared.IconImageCache
import shared.LauncherItem
import app.launcher.PageType
import shared.SearchBarConfig
import shared.logScreenView

class CustomIconSearch(
    core: AppCore,
    private val iconProvider: SelectCustomIconScreen,
) : BaseSearchScreen(
    core, PageType.CUSTOM_ICON_SEARCH, arrayOf(), iconProvider,
), IconSource {

    private val iconImageCache = IconImageCache(core)

    private val isSearching = core.appConfig.preferenceStore

    private var searchQuery: String? = null

    private var appliedQuery: String? = null

    private var results: List<IconPackItem> = ArrayList()

    override val flags: SearchBarConfig
        get() = SearchBarConfig(
            searchQuery = searchQuery.orEmpty(),
            openKeyboard = true,
        )

    fun setSearchQuery(query: String) {
        this.searchQuery = query
        IconSearchTask(
            context = host,
            listener = this,
            icons = iconProvider.itemList,
            oldIcons = results,
            oldQuery = appliedQuery,
            query = query,
            iconImageCache = iconImageCache
        )
    }

    fun onSearchFinished(result: IconSearchTask.Result) {
        // Ignore results that arrive after this screen is no longer the active one
        if (manager.context != this)
            return

        this.appliedQuery = result.query
        this.results = result.icons
        this.register(results.toMutableList())
        manager.refreshScreen(screenId, false)
    }

    override fun getIcon(position: Int): Drawable? = iconProvider.getIcon(position)

    override suspend fun loadIcon(position: Int): Drawable? = iconProvider.loadIcon(position)

    override fun onIconSelected(entry: IconEntry) = iconProvider.onIconSelected(entry)

    override fun onShow() {
        super.onShow()
        isSearching.set(true)
        host.activity().logScreenView("custom_icon_search")
    }

    override fun onHide() {
        super.onHide()
        isSearching.set(false)
        searchQuery = null
        appliedQuery = null
    }

    override fun onItemsChanged(added: List<LauncherItem>, changed: List<LauncherItem>, removed: List<LauncherItem>) {}

}
