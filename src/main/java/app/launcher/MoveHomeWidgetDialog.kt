/*
 * Builds a confirmation dialog whose OK button flips the home widget's alignment; nothing happens
 * when the current favourites feed item is not a ResizableWidgetCell.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.widget.ResizableWidgetCell

/** Moves the home widget to the other side of the home page. */
class MoveHomeWidgetDialog : DialogModel() {
    override fun createModel(host: DialogHost): BaseDialogPresenter<out DialogModel> {
        val component = host.appComponent
        return ActionDialog(component.context, true) {
            setTitle(R.string.move_home_widget)
            setPositiveButton(android.R.string.ok) {
                (component.shareModel.favoritesFeed.current as? ResizableWidgetCell)?.let {
                    // For modes 0 and 1 this swaps them: 0 becomes 1 and 1 becomes 0.
                    component.widgetManager.updateHomeWidgetAlignment(1 - it.alignMode)
                }
            }
        }.createModel(host)
    }
}
