/*
 * A list row for a shortcut entry whose click pins that entry through the launcher's shortcut
 * manager and then notifies the model manager, in that order.
 */
package dralalio.launcher.shortcut

import android.view.View
import app.launcher.ItemInfo
import app.launcher.AppRow
import app.launcher.ItemAdapter
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem

class ShortcutClickAction(
    launcher: LauncherComponent,
    appEntry: ItemInfo,
    appRow: ListItem
) : AppRow(launcher, 0, appEntry, options = appRow), app.launcher.ClickableItem {
    override fun onClick(holder: ItemAdapter.BaseViewHolder, sender: View) {
        launcher.shortcutManager.pinItem(entry)
        launcher.modelManager.onClick()
    }
}
