/*
 * Launcher item built with PageType.NONE, an empty array and null, whose item-change callback does
 * nothing.
 */
package app.launcher

import dralalio.launcher.core.LauncherComponent

internal class EmptySectionsAdapter(ug: LauncherComponent) : AbstractLauncherItem(ug, PageType.NONE, arrayOf(), null) {

    override fun onItemsChanged(pinnedItem: List<ItemInfo>, lockedApps: List<ItemInfo>, hiddenApps: List<ItemInfo>)
    {

    }

}
