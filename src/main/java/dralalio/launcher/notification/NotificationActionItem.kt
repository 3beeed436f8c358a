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

    private val entry: AppRow
    private val controller: NotificationItem
    private var count: Int

    constructor(component: LauncherComponent, entry: AppRow, controller: NotificationItem, clockType: ClockType,
            position: Int)
            : super(component, 4, clockType, position, entry.title, entry.subtitle) {
        if (entry is NotificationActionItem) {
            throw RuntimeException()
        } else {
            this.entry = entry
            this.controller = controller
            count = entry.count
        }
        flags = flags or 1
    }

    constructor(component: LauncherComponent, entry: AppRow, controller: NotificationItem)
            : this(component, entry, controller, ClockType.NONE, 0)

    constructor(component: LauncherComponent, item: ItemView, controller: NotificationItem)
            : this(component, item, controller, item.clockType, item.position)

    override fun getCount(): Int {
        return count
    }

    fun getController(): NotificationItem {
        return controller
    }

    override fun handleKeyEvent(position: Int, flags: Int) {
        if (flags == 16) {
            if (!controller.requestDismiss(launcher, false)) {
                getAdapter().notifyItemChanged(position)
            }
        } else {
            getAdapter().notifyItemChanged(position)
        }
    }

    override fun bindClickListener(holder: ItemAdapter.BaseViewHolder?, view: View) {
        if (view.id != R.id.gp_call) {
            super.bindClickListener(holder, view)
        } else {
            var pic: BaseIconPreference? = holder as BaseIconPreference
            launcher.toolbarController.onItemSelected(getTitle(), pic.icon)
        }
    }

    override fun setCount(newCount: Int) {
        entry.count = newCount
        count = newCount
    }

    fun handleSelection(holder: ItemAdapter.BaseViewHolder?) {
        controller.bindSubtitle(holder as ItemAdapter.DetailViewHolder)
    }

    override fun onBindHolder(holder: ItemAdapter.BaseViewHolder) {
        require(holder is ItemAdapter.DetailViewHolder)
        super.onBindHolder(holder)
        controller.bindContent(title, holder as ItemAdapter.DetailViewHolder)
    }

    fun getEntry(): AppRow {
        return entry
    }
}
