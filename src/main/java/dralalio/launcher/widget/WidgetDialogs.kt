package dralalio.launcher.widget

import app.launcher.ResizeDialogArgs
import dralalio.launcher.core.LauncherComponent

/** The home widget's menu actions: the resize sheet, and a widget as large as the home page allows. */
object WidgetDialogs {
    fun showResize(launcher: LauncherComponent, cell: ResizableWidgetCell) = launcher.dialogManager.showDialog(ResizeDialogArgs(cell))

    fun fillScreen(launcher: LauncherComponent) {
        val cell = launcher.shareModel.favoritesFeed.current as? ResizableWidgetCell ?: return
        cell.setWidthPercent(100)
        cell.setBaseHeight(cell.clampHeight(launcher.favoritesLayout.availableHeight))
        cell.applyResizeToHost()
        launcher.modelManager.notifyAllItemsChanged()
    }
}
