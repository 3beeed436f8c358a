package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherComponent

/** Picks the apps to hide: the hidden apps feed (section 9) becomes the apps selected here. */
class HiddenAppsPage(launcher: LauncherComponent) :
    AppSelectionSection(launcher, PageType.BLACKLIST_ADD, launcher.shareModel.widgetFeed.currentItems(), false) {

    override val flags: ItemFlags get() = ItemFlags(context.getText(R.string.context_hide_app))

    override fun onFocus(view: View) {
        launcher.shareModel.widgetFeed.replaceItems(selected)
        manager.setScreen(BlacklistCategory(launcher))
    }
}
