package app.launcher

import dralalio.launcher.core.LauncherComponent

/** The leisure page's apps, picked here and kept in feed 11 (the settings row shows while FeatureFlags.isLeisureEnabled()). */
class LeisureScreen(launcher: LauncherComponent, private val feed: Feed = launcher.shareModel.createFeed(11)) :
    AppSelectionSection(launcher, PageType.ADD_TO_FAVORITES, feed.currentItems(), true) {

    override fun saveItems(activeItems: List<ItemInfo>?) = feed.saveItems(activeItems)
}
