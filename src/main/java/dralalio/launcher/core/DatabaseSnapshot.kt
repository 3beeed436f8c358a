/*
 * Reads the item count, labels, shortcuts, widgets, groups and purchase entitlements from the
 * Database once, at construction, and holds them as fixed fields.
 */
package dralalio.launcher.core

import app.launcher.AppInfo
import app.launcher.Group
import dralalio.launcher.purchase.PurchaseEntitlement
import dralalio.launcher.savesystem.Database
import dralalio.launcher.shortcut.ShortcutEntity
import dralalio.launcher.widget.WidgetInfo

class DatabaseSnapshot(val database: Database) {
    /**
     * A null count from the item DAO becomes 0, so count is never null.
     */
    val count: Int = database.itemDao().getCount() ?: 0
    val entries: Array<AppInfo> = database.itemDao().getAllLabels()
    val shortcuts: List<ShortcutEntity> = database.shortcutDao().getAllShortcuts()
    val widgets: List<WidgetInfo> = database.widgetDao().getAll()
    val groups: Array<Group> = database.saveDao().getGroups(0)
    val purchases: List<PurchaseEntitlement> = database.purchaseDao().getAll()
}
