/*
 * Wraps an app row as an item view whose notification behaviour is handled by a NotificationItem
 * controller. The controller binds the detail content and previews and decides on dismissal. Every
 * secondary constructor funnels into the primary one. That constructor passes kind 4 and the row's
 * entry to ItemView, refuses rows that are already NotificationActionItem, and sets the lowest bit
 * of level. Key events either ask the controller to dismiss or just redraw the adapter row. count
 * is a plain counter that callers set and read.
 */
package dralalio.launcher.notification

import android.view.View
import app.launcher.AppRow
import app.launcher.BaseIconPreference
import app.launcher.ClockType
import app.launcher.ItemAdapter
import app.launcher.ItemView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

class NotificationActionItem : ItemView {

    private val row: AppRow
    private val controller: NotificationItem
    private var count: Int

    constructor(component: LauncherComponent, entry: AppRow, controller: NotificationItem, clockType: ClockType,
            position: Int)
            : super(component, 4, clockType, position, entry.entry) {
        // Passing a row that is itself a NotificationActionItem throws, so these wrappers are
        // never nested.
        if (entry is NotificationActionItem) {
            throw RuntimeException()
        } else {
            this.row = entry
            this.controller = controller
            count = 0
        }
        // The OR keeps any bits the superclass already set in level and adds only the lowest one.
        level = level or 1
    }

    /**
     * Defaults to no clock and position 0.
     */
    constructor(component: LauncherComponent, entry: AppRow, controller: NotificationItem)
            : this(component, entry, controller, ClockType.NONE, 0)

    /**
     * The item view serves as the row, and its clock type and position are copied over.
     */
    constructor(component: LauncherComponent, item: ItemView, controller: NotificationItem)
            : this(component, item, controller, item.clockType, item.position)

    fun getCount(): Int {
        return count
    }

    fun getController(): NotificationItem {
        return controller
    }

    fun handleKeyEvent(position: Int, flags: Int) {
        // Only flags equal to 16 lead to a dismiss request. If the controller returns false, the
        // row at position is redrawn; any other flags just redraw it.
        if (flags == 16) {
            if (!controller.requestDismiss(launcher, false)) {
                getPresenter().getAdapter().notifyItemChanged(position)
            }
        } else {
            getPresenter().getAdapter().notifyItemChanged(position)
        }
    }

    fun bindClickListener(holder: ItemAdapter.BaseViewHolder?, view: View) {
        // For views other than gp_call the adapter handles the click, and holder must be non-null
        // or the !! throws.
        if (view.id != R.id.gp_call) {
            getPresenter().getAdapter().bindClickListener(holder!!, view)
        } else {
            // For gp_call the holder is cast to BaseIconPreference, and that cast throws for a
            // null or different holder. Its icon drawable and the entry's display name then go to
            // the toolbar.
            var pic: BaseIconPreference? = holder as BaseIconPreference
            launcher.toolbarController.onItemSelected(entry.getDisplayName(), pic?.iconImageView?.drawable)
        }
    }

    fun setCount(newCount: Int) {
        count = newCount
    }

    fun handleSelection(holder: ItemAdapter.BaseViewHolder?) {
        // The cast throws ClassCastException unless the holder is a DetailViewHolder.
        controller.bindPreview(entry, holder as ItemAdapter.DetailViewHolder)
    }

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        // Other holder types fail here with IllegalArgumentException before any binding happens.
        require(holder is ItemAdapter.DetailViewHolder)
        super.bindHolder(holder)
        // The base binding runs first. The controller then fills the detail content using the
        // state returned by getOrCreateState.
        controller.bindContent(holder as ItemAdapter.DetailViewHolder, controller.getOrCreateState())
    }

    /** A long press on a row with notifications opens the popup with them. */
    override fun handleLongPress(holder: ItemAdapter.BaseViewHolder, view: View) = launcher.draftHolder.openFromView(entry, holder.itemView)

    fun getRow(): AppRow {
        return row
    }
}
