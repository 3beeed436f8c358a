package app.launcher

import android.view.View

/**
 * Receives click and long click actions on an [ItemAdapter.BaseViewHolder].
 */
interface ItemActionListener {
    fun onItemLongClick(holder: ItemAdapter.BaseViewHolder, view: View?) {
        // Default no impl
    }

    fun onItemClick(holder: ItemAdapter.BaseViewHolder, view: View?) {
        // Default no impl
    }
}
