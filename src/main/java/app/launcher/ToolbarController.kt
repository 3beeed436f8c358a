package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.shortcut.ShortcutInfo

/** The row that the user picked up from the home list, until its drag or swipe ends. */
class ToolbarController(private val launcher: LauncherComponent) {
    private var selectedTitle: CharSequence? = null

    fun onItemSelected(title: CharSequence, icon: Drawable?) {
        selectedTitle = title
    }

    fun clear() {
        selectedTitle = null
    }

    fun matches(item: ItemInfo, icon: ImageView?): Boolean = selectedTitle != null && item.getDisplayName() == selectedTitle

    fun isActionEnabled(): Boolean = selectedTitle != null

    /** The popup's closing, which the popup's model reaches through this controller. */
    fun dismissDialog() = launcher.draftHolder.dismissDialog()

    /** A shortcut whose action is a call: its details menu offers the actions. */
    fun handleShortcutClick(shortcut: ShortcutInfo, view: View) = DetailsDialog.showFromView(launcher, view, shortcut)
}
