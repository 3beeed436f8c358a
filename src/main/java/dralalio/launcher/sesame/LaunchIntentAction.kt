/*
 * Wraps a stored Intent as a list item that, when opened, launches that Intent with the
 * component's context through LauncherShortcuts; its scrollbar is the shared ListItem instance.
 */
package dralalio.launcher.sesame

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.launcher.BlacklistEntry
import app.launcher.PlaceholderItem
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.LauncherShortcuts

class LaunchIntentAction(ug: LauncherComponent, private val intent: Intent) : PlaceholderItem(ug, 10) {
    override var scrollbar: ListItem = ListItem.sharedInstance
        get() = field
        protected set
    
    /**
     * The view, ll and bundle arguments are ignored.
     */
    override fun onOpen(ug: LauncherComponent, view: View?, ll: BlacklistEntry?, bundle: Bundle?) {
        LauncherShortcuts.launchIntent(ug.context, this.intent)
    }
}
