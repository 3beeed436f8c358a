package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherComponent

/**
 * A page of apps of one kind (the hidden apps): its button ([editItem]), its header
 * ([createCategoryHeader]) and its rows ([openHiddenAppsList]) on the screen's hooks.
 */
abstract class AppCategory(
    launcher: LauncherComponent,
    pageType: PageType,
    integers: Array<Int>,
    parent: AbstractLauncherItem?
) : AbstractLauncherItem(launcher, pageType, integers, parent) {
    protected val host: LauncherComponent get() = launcher

    open val editItem: FabImage? = null
    override val settings: FabImage? get() = editItem

    open fun createCategoryHeader(): ItemFlags? = null
    override val flags: ItemFlags? get() = createCategoryHeader()

    /** A fling on the floating button. */
    open fun onLongClick(): Boolean = false
    override fun onLongClick(view: View): Boolean = onLongClick()

    /** The page is shown again: its parts refresh. */
    open fun onRefresh() = Unit

    override fun register() {
        super.register()
        onRefresh()
    }

    /** Builds the page's rows; false when there is nothing to show. */
    open fun openHiddenAppsList(): Boolean = false

    override suspend fun updateHsiListAndScrollbarAsync() {
        openHiddenAppsList()
    }

    protected fun setSectionItems(rows: List<BlacklistEntry>) = updateItems(rows)
}
