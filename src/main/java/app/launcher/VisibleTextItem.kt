/*
 * Adapter entry that shows a ListItem's label as a header row; its equality and identity both
 * depend on the wrapped model.
 */
package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem

class VisibleTextItem(
    launcher: LauncherComponent,
    private val model: ListItem,
) : BlacklistEntry(launcher, 8, model.id) {
    private val visible: Boolean = true

    override fun getScrollbarState(): ListItem = model

    /**
     * visible is fixed at true, so every instance reports pinned.
     */
    override fun isPinned(): Boolean = visible

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VisibleTextItem) return false
        if (!super.equals(other)) return false

        return getScrollbarState() == other.getScrollbarState()
    }

    /**
     * Hashes only the model, which stays consistent with equals because equal items share equal
     * models.
     */
    override fun hashCode(): Int {
        return getScrollbarState().hashCode()
    }

    override fun hasSameId(other: BlacklistEntry): Boolean = equals(other)

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        // Any other holder type throws IllegalArgumentException.
        require(holder is ItemAdapter.HeaderViewHolder)

        holder.headerTextView.text = getScrollbarState().label
        holder.headerTextView.visibility = View.VISIBLE
    }
}
