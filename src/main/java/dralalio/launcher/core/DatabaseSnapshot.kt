package dralalio.launcher.core

import app.launcher.AppInfo
import app.launcher.Group
import dralalio.launcher.purchase.PurchaseEntitlement
import dralalio.launcher.savesystem.Database
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.widget.WidgetInfo

class DatabaseSnapshot(val database: Database) {
    val count: Int = database.metaDao().version ?: 0
    val entries: Array<AppInfo> = database.metaDao().appInfos
    val shortcuts: List<ShortcutInfo2> = database.shortcutDao().all
    val widgets: List<WidgetInfo> = database.widgetDao().all
    val groups: Array<Group> = database.saveDao().getGroups(0)
    val purchases: List<PurchaseEntitlement> = database.purchaseDao().all
}
