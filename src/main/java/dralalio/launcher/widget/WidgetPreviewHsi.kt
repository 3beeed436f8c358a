/*
 * A home-section row that shows one ResizableWidgetCell in the widget picker list. Its top padding
 * is the offset from the constructor plus a picker preview margin dimension. On bind it brings a
 * view holder's top padding to that value and hands the cell to the holder, which must be a
 * WidgetViewHolder. Two rows count as unchanged only when the base check passes and both the cell
 * and the computed padding are equal.
 */
package dralalio.launcher.widget

import app.launcher.AppRow
import app.launcher.HomeSectionType
import app.launcher.ItemAdapter
import app.launcher.BlacklistEntry
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem

class WidgetPreviewHsi(
    launcherComponent: LauncherComponent,
    val itemData: ResizableWidgetCell,
    paddingTopOffset: Int,
) : AppRow(launcherComponent, 18, itemData, 25769803779L, ListItem.sharedInstance) {
    val type: HomeSectionType = HomeSectionType.WIDGET
    val width: Int = 0
    val height: Int = 0
    val isSelectable = true
    /**
     * With an offset of 8 and a margin of 12 pixels, rows bind with a top padding of 20.
     */
    private val paddingTop: Int = paddingTopOffset + context.resources.getDimensionPixelOffset(R.dimen.widget_picker_preview_margin)

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        // Recycled holders may still carry another row's padding, so padding is set only when it
        // differs; this also skips a needless setPadding relayout.
        if (holder.itemView.paddingTop != paddingTop) {
            holder.itemView.setPadding(
                holder.itemView.paddingLeft, paddingTop,
                holder.itemView.paddingRight, holder.itemView.paddingBottom
            )
        }
        (holder as WidgetViewHolder).setWidget(itemData)
    }

    override fun toString(): String {
        return "Gg7uyxipW8cG(Og7uyxipWuAqdn0KbZ4=$itemData)"
    }

    override fun hasSameStateAndPosition(other: BlacklistEntry): Boolean {
        if (!super.hasSameStateAndPosition(other)) return false
        if (this === other) return true
        // Once the base check passes, the other entry must be this type, or require throws
        // IllegalArgumentException.
        require(other is WidgetPreviewHsi)
        return itemData == other.itemData && paddingTop == other.paddingTop
    }
}
