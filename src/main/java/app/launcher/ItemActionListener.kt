package app.launcher

import android.view.View

/**
 * Receives click and long click actions on an [ItemAdapter.Holder].
 */
interface ItemActionListener {
    fun onItemLongClick(holder: ItemAdapter.Holder, view: View?) {
        // Default no impl
    }

    fun onItemClick(holder: ItemAdapter.Holder, view: View?) {
        // Default no impl
    }
}
