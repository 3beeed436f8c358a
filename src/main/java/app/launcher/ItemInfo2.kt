package app.launcher

import android.view.View

typealias ItemModel = ItemInfo2

/** Binds the clicks of a row's views; the adapter that made the row answers them. */
interface ItemInfo2 {
    fun bindClickListener(holder: ItemAdapter.BaseViewHolder, view: View)

    fun bindLongClickListener(holder: ItemAdapter.BaseViewHolder, view: View)

    fun onHolderRecycled(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {}
    fun onViewAttached(holder: ItemAdapter.BaseViewHolder) {}
    fun onViewDetached(holder: ItemAdapter.BaseViewHolder) {}
    fun canSwapItems(i: Int, i1: Int): Boolean = false
    fun setSelectedState(holder: ItemAdapter.BaseViewHolder, selected: Boolean) {}
    fun isItemSelectable(item: BlacklistEntry): Boolean = false
}
