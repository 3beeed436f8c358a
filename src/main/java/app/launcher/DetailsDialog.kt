/*
 * Builds a details dialog model for a list item and shows it through the component's dialog
 * manager. Callers pass either a view, whose on-screen center becomes the anchor point, or a point
 * directly; both routes end in showAtPoint, which may log an event, constructs the model and hands
 * it to showDialog. Constructing the model cancels the recycler scroll and stores the item on the
 * event bus before showDialog runs.
 */
package app.launcher

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel

class DetailsDialog(
    component: LauncherComponent,
    val item: ListItem,
    val anchor: Point,
    val callback: ((DetailsDialog2, Boolean) -> Unit)?
) : DialogModel() {

    val controller = component
    /** The point that the sheet opens from. */
    val context get() = anchor
    val itemInfo get() = item
    /** The page that the item was long-pressed on. */
    val pageType get() = controller.modelManager.currentScreen.item
    init {
        component.scrollBar.cancelRecyclerScroll()
        component.eventBus.selected = item // the entry that the typed commands act on
    }
    companion object {
        fun showFromView(component: LauncherComponent, anchorView: View, item: ListItem, logOpen: Boolean = true, callback: ((DetailsDialog2, Boolean) -> Unit)? = null) {
            val location = IntArray(2)
            anchorView.getLocationOnScreen(location)
            // A view at (100, 200) that is 50 wide and 31 tall gives (125, 215), since 31 / 2f =
            // 15.5 truncates to 15.
            val centerX = location[0] + (anchorView.width / 2f).toInt()
            val centerY = location[1] + (anchorView.height / 2f).toInt()

            showAtPoint(component, Point(centerX, centerY), item, logOpen, callback)
        }

        /**
         * Same as showFromView, but with no callback.
         */
        fun show(component: LauncherComponent, anchorView: View, item: ListItem, logOpen: Boolean = true) =
            showFromView(component, anchorView, item, logOpen)

        fun showAtPoint(component: LauncherComponent, point: Point, item: ListItem, logOpen: Boolean = true, callback: ((DetailsDialog2, Boolean) -> Unit)? = null) {
            // Entries of type 5 get no details dialog
            if (item is ItemInfo && item.getInfoType() == 5) return

            // When logOpen is false, only the log entry is skipped and the dialog is still shown.
            if (logOpen) {
                component.eventLogger.logEvent("details_dialog")
            }
            val dialog = DetailsDialog(component, item, point, callback)
            component.dialogManager.showDialog(dialog)
        }
    }

    /**
     * Pairs the given host with this model in a new DetailsDialog2.
     */
    override fun createModel(host: DialogHost): DetailsDialog2 {
        return DetailsDialog2(host, this)
    }
}
