package app.launcher

import dralalio.launcher.core.LauncherComponent

/** The home page's calendar section: the glance row shows the next event, so it adds no rows of items. */
class CalendarController(launcher: LauncherComponent, homeScreen: HomeScreen) : BaseItemAdapter(launcher, homeScreen) {
    override fun getItems(): List<ItemInfo> = emptyList()

    override fun createView(item: ItemInfo): ItemView? = null
}
