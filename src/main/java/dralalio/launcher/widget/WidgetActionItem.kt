/*
 * A list placeholder item whose click opens the primary widget preview screen for the ItemInfo it
 * was built with, passing the launcher component given to the click.
 */
package dralalio.launcher.widget

import android.os.Bundle
import android.view.View

import app.launcher.ItemInfo
import app.launcher.BlacklistEntry
import app.launcher.PlaceholderItem
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem

class WidgetActionItem(launcherComponent: LauncherComponent, private val previewSource: ItemInfo) :
    PlaceholderItem(launcherComponent, 11) {
    override var scrollBar : ListItem = ListItem.sharedInstance
        protected set
    override fun onItemClick(launcherComponent: LauncherComponent, view: View, item: BlacklistEntry, bundle: Bundle?) {
        // The clicked view, entry and bundle are ignored; only the stored source is used.
        PrimaryWidgetPreviewScreen.launch(launcherComponent, previewSource)
    }
}
