package app.launcher

import dralalio.launcher.core.LauncherComponent

/** The home page's apps: the favourites (feed 4), then the most used (feed 6). */
class AppsController(launcher: LauncherComponent, homeScreen: HomeScreen) : BaseItemAdapter(launcher, homeScreen) {
    private val favorites get() = context.shareModel.pinnedFeed
    private val mostUsed get() = context.shareModel.appsFeed

    override fun getItems(): List<ItemInfo> = favorites.items + mostUsed.items.filterNot(favorites::contains)

    override fun createView(item: ItemInfo): ItemView? {
        val favorite = favorites.items.indexOf(item)
        if (favorite >= 0) return ItemView(context, 0, ClockType.PINNED, favorite, item)
        val used = mostUsed.items.indexOf(item)
        return if (used >= 0) ItemView(context, 0, ClockType.MOST_USED, used, item) else null
    }

    /** Fills the most-used feed when it is still empty. */
    fun register() {
        if (mostUsed.items.isEmpty()) context.mediator.updateMostUsedApps()
    }
}
