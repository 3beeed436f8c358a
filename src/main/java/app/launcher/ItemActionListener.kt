package app.launcher

import android.view.View

/**
 * Receives click and long click actions on an [ItemAdapter.BaseViewHolder].
 */
interface ItemActionListener {
    /** Where the row stands in the popup: by its category, then its priority. */
    val category: ItemCategory get() = ItemCategory.SHORTCUT
    val priority: Int get() = 0

    /**
     * Both handlers default to no-ops, so an implementation may override only the click kind it
     * handles.
     */
    fun onItemLongClick(holder: ItemAdapter.BaseViewHolder, view: View?) {
        // Default no impl
    }

    fun onItemClick(holder: ItemAdapter.BaseViewHolder, view: View?) {
        // Default no impl
    }
}

/** The popup's sections, in their order. */
enum class ItemCategory { NOTIFICATION, SHORTCUT, EMPTY }
