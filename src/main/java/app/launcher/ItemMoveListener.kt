package app.launcher

import androidx.recyclerview.widget.RecyclerView

/** The drag-and-drop side of a home list adapter: what a row's drag, drop and swipe tell it. */
interface ItemMoveListener {
    fun getItemAt(holder: RecyclerView.ViewHolder): BlacklistEntry?

    fun onItemCleared(holder: ItemAdapter.BaseViewHolder) {}

    fun onIconLoaded(holder: ItemAdapter.BaseViewHolder, changed: Boolean) {}

    /** A row swiped away: the popup's adapter takes it as [onItemMoved]. */
    fun onItemDismissed(holder: ItemAdapter.BaseViewHolder) = onItemMoved(holder, holder.adapterPosition)

    fun onItemMoved(holder: ItemAdapter.BaseViewHolder, index: Int) {}

    fun moveItem(fromIndex: Int, toIndex: Int): Boolean = false

    fun onItemReordered(holder: ItemAdapter.BaseViewHolder, offset: Int) {}

    fun onHolderAttached(holder: RecyclerView.ViewHolder) {}

    fun canDrop(item: BlacklistEntry): Boolean = false
}
