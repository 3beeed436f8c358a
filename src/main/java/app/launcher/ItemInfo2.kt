package app.launcher

import android.view.View

typealias ItemModel = ItemInfo2

/** Binds the clicks of a row's views; the adapter that made the row answers them. */
interface ItemInfo2 {
    fun bindClickListener(holder: ItemAdapter.BaseViewHolder, view: View)

    fun bindLongClickListener(holder: ItemAdapter.BaseViewHolder, view: View)
}
