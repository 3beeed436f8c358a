package app.launcher

import dralalio.launcher.core.LauncherComponent

/** The home page's clock section: the glance row ([ClockWidgetItem]) stands for it, with no rows of items. */
class ClockController(launcher: LauncherComponent, homeScreen: HomeScreen) : BaseItemAdapter(launcher, homeScreen) {
    override fun getItems(): List<ItemInfo> = emptyList()

    override fun createView(item: ItemInfo): ItemView? = null
}
