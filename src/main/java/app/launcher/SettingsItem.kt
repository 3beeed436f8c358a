/*
 * Provides a row for one entry in an app list. Tapping its image button removes the entry from the
 * list view, and any other click goes to the parent row. When the dock icon is bound, the icon
 * container and button icon are shown only while the list allows dragging.
 */
package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherComponent

class SettingsItem(
        appCore: LauncherComponent,
        info: ItemInfo
) : AppRow(appCore, 26, info) {
    override fun bindClickListener(holder: BaseViewHolder, view: View) {
        if (view.id == R.id.image_button) {
            appListView.removeApp(entry)
        } else {
            super.bindClickListener(holder, view)
        }
    }

    override fun onBindDockIcon(holder: BaseViewHolder) {
        // Throws IllegalArgumentException for any holder that is not a ButtonViewHolder, and the
        // smart cast on the next line depends on this check.
        require(holder is ButtonViewHolder)
        val vh = holder
        val draggable = appListView.canDrag()
        // Both views follow the same flag, so they are always shown or hidden together.
        vh.iconContainer.visibility = if (draggable) View.VISIBLE else View.GONE
        vh.buttonIcon.visibility = if (!draggable) View.GONE else View.VISIBLE
        super.onBindDockIcon(holder)
    }
}
