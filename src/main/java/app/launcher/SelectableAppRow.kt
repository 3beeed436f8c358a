package app.launcher

import android.view.View
import android.widget.TextView
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem

/**
 * An app on a selection screen (favourites, hidden apps): its label and subtitle with a check box;
 * a tap checks or unchecks it on the [screen].
 */
class SelectableAppRow(
    launcher: LauncherComponent,
    item: ItemInfo,
    private val screen: AppSelectionSection,
    private val checked: Boolean,
    private val subtitle: CharSequence? = null,
    section: ListItem? = null,
    private val singleSelection: Boolean,
    private val onlyShowHidden: Boolean
) : AppRow(launcher, 11, item, options = section), ClickableItem, TouchBoundsItem {

    private val isChecked get() = screen.selected.contains(entry)

    override fun getItemInfo(): ItemInfo = entry

    override fun refreshChecked() = setEnabledFlag(isChecked)

    /** A checked row can be dragged to reorder the selection. */
    override val isHandleVisible: Boolean get() = isChecked && !singleSelection

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        super.bindHolder(holder)
        (holder as? ItemAdapter.CheckableViewHolder)?.checkBox?.isChecked = isChecked
        holder.itemView.findViewById<TextView>(R.id.header_subtext)?.text = subtitle
    }

    override fun onClick(holder: ItemAdapter.BaseViewHolder, view: View) {
        screen.setItemSelected(entry, !isChecked)
        (holder as? ItemAdapter.CheckableViewHolder)?.checkBox?.isChecked = isChecked
    }
}
