/*
 * Provides the search page for picking a custom icon. Drawable lookups, icon loading and info
 * attachment all go to the SelectCustomIconScreen passed in. Each query change starts a
 * SearchCustomIconTask over that screen's groups and icon holders, giving it both the previous and
 * the new query. The task's result comes back through onSearchFinished, which replaces the shown
 * items. attach and detach switch the isSearching flag, and detach also clears both queries.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable

import dralalio.launcher.core.LauncherComponent
import app.launcher.AbstractLauncherItem
import app.launcher.LabelFormatter
import app.launcher.ItemInfo
import app.launcher.PageType
import app.launcher.ItemFlags

class CustomIconSearch(
    core: LauncherComponent,
    private val iconProvider: SelectCustomIconScreen,
) : AbstractLauncherItem(
    core, PageType.CUSTOM_ICON_SEARCH, arrayOf(), iconProvider,
), IconSource {

    private val iconImageCache = LabelFormatter(core)

    private val isSearching = kotlinx.coroutines.flow.MutableStateFlow(false)

    /**
     * Holds the latest typed query, which flags reports. While a search is still running, it can
     * be ahead of appliedQuery.
     */
    private var searchQuery: String? = null

    /**
     * Holds the query whose results are currently shown. It is passed to the next task together
     * with the new query.
     */
    private var appliedQuery: String? = null

    private var results: List<CustomIconViewHolder> = ArrayList()

    override val flags: ItemFlags
        get() = ItemFlags(
            searchQuery.orEmpty(),
        )

    /**
     * The query is stored before the task starts so that flags reflects it right away. The task
     * object is not kept.
     */
    fun setSearchQuery(query: String) {
        this.searchQuery = query
        SearchCustomIconTask(
            launcher, this, iconProvider.groups,
            iconProvider.items.filterIsInstance<CustomIconViewHolder>(),
            appliedQuery, query, iconImageCache
        )
    }

    fun onSearchFinished(result: SearchCustomIconTask.SearchResult) {
        // Ignore results that arrive after this screen is no longer the active one
        if (!isInManager)
            return

        // The applied query comes from the result rather than searchQuery, so it always matches
        // the icons being shown.
        this.appliedQuery = result.query
        this.results = result.icons
        updateItems(results)
    }

    override fun getDrawable(resourceId: Int): Drawable? = iconProvider.getDrawable(resourceId)

    override suspend fun loadIcon(position: Int): Drawable? = iconProvider.loadIcon(position)

    override fun attachInfo(iconInfo: IconInfo) = iconProvider.attachInfo(iconInfo)

    override fun attach() {
        super.attach()
        isSearching.value = true
        launcher.eventLogger.logEvent("custom_icon_search")
    }

    override fun detach() {
        super.detach()
        isSearching.value = false
        // Once both queries are cleared, the first search after the next attach gets a null
        // previous query.
        searchQuery = null
        appliedQuery = null
    }

    override fun onItemsChanged(added: List<ItemInfo>, changed: List<ItemInfo>, removed: List<ItemInfo>) {}

}
