/*
 * Shows blacklist entries in a RecyclerView through a SortedList, which orders them by category
 * and then priority and turns each change into adapter notifications. rebuild merges the pinned
 * and base entries and substitutes a single EmptyItem when both are empty. Taps and long taps map
 * the holder's current position back to its entry and delegate to that entry. Swapping and
 * selection are disabled.
 */
package app.launcher

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.core.LauncherComponent
import java.util.Collections

class SortedItemAdapter(ug: LauncherComponent, items: List<BlacklistEntry>)
    : RecyclerView.Adapter<ItemAdapter.BaseViewHolder>(), ItemMoveListener, ItemInfo2 {

    private val launcher = ug

    private val differ: SortedList<BlacklistEntry>

    private fun rebuild() {
        val baseSize = baseItems.size
        val pinnedSize = pinnedItems.size
        val size = baseSize + pinnedSize

        // When both lists are empty, a lone EmptyItem row is shown instead of nothing.
        val list = if (size == 0) {
            Collections.singletonList<BlacklistEntry>(EmptyItem(launcher))
        } else {
            // Pinned entries are added first here, but SortedList reorders everything by compare,
            // so this order does not decide what is displayed.
            ArrayList<BlacklistEntry>(size).also { list ->
                list.addAll(pinnedItems)
                list.addAll(baseItems)
            }
        }
        // replaceAll matches old and new entries with areItemsTheSame and areContentsTheSame and
        // reports only the differences through the callbacks.
        differ.replaceAll(list)
    }

    override fun getItemViewType(i: Int): Int {
        return differ[i].viewType
    }

    override fun bindClickListener(holder: ItemAdapter.BaseViewHolder, view: View) {
        view.setOnClickListener {
            getItemAt(holder)?.let { item -> item.handleTap(holder, it) }
        }
    }

    override fun bindLongClickListener(holder: ItemAdapter.BaseViewHolder, view: View) {
        view.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean  {
                // -1 equals RecyclerView.NO_POSITION; in that case the long press is reported as
                // not handled.
                val adapterPosition = holder.adapterPosition
                return if (adapterPosition != -1) {
                    differ[adapterPosition].handleLongTap(holder, view)
                 } else false
            }
        })
    }

    override fun onBindViewHolder(holder: ItemAdapter.BaseViewHolder, i: Int) {
        differ[i].updateVisibility(holder)
    }

    override fun getItemAt(holder: RecyclerView.ViewHolder): BlacklistEntry? {
        val position = holder.adapterPosition
        return if (position != RecyclerView.NO_POSITION && position < differ.size()) {
         differ[position]
        } else {
        null
        }
    }

    override fun getItemCount(): Int {
     return differ.size()
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): ItemAdapter.BaseViewHolder {
     return ItemAdapter.create(launcher, this, group, i)
    }

    override fun onHolderRecycled(holder: RecyclerView.ViewHolder) {

    }

    override fun onViewAttached(holder: ItemAdapter.BaseViewHolder) {

    }

    override fun onViewDetached(holder: ItemAdapter.BaseViewHolder) {

    }

    /**
     * Returning false here and in isItemSelectable keeps every row fixed and unselectable.
     */
    override fun canSwapItems(i: Int, i1: Int): Boolean {
        return false
    }

    override fun setSelectedState(holder: ItemAdapter.BaseViewHolder, selected: Boolean) {

    }

    override fun isItemSelectable(item: BlacklistEntry): Boolean {
        return false
    }

    fun onDataChanged() {

    }

    /**
     * rebuild reads these from the init block, so they must stay declared above it; initializers
     * and init blocks run top to bottom.
     */
    private var baseItems: List<BlacklistEntry> = items
    private var pinnedItems: List<BlacklistEntry> = emptyList()

    fun addItem(item: BlacklistEntry) {
        // Inserts into the sorted list only; baseItems and pinnedItems are untouched, so the next
        // rebuild drops this entry.
        differ.addAll(item)
    }

    override fun onItemMoved(holder: ItemAdapter.BaseViewHolder, index: Int) {
        val adapterPos = holder.adapterPosition
        if (adapterPos != -1) {
            differ[adapterPos]?.onPositionChanged(adapterPos, index)
        }
    }

    fun setPinnedItems(pinned: List<BlacklistEntry>) {
        pinnedItems = pinned
        rebuild()
    }

    fun hasPinnedItems() = pinnedItems.isNotEmpty()

    private var list: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        list = recyclerView
    }

    /** Scrolls the popup's list to the row at [index]. */
    fun hl5YxW7VyAv7X51XUSM(index: Int) {
        // Does nothing until onAttachedToRecyclerView has stored the list.
        list?.scrollToPosition(index)
    }

    init {
        differ = SortedList(BlacklistEntry::class.java, object : SortedList.Callback<BlacklistEntry>() {
            override fun compare(o1: BlacklistEntry, o2: BlacklistEntry): Int {
                // Throws IllegalArgumentException unless both entries are ItemActionListener,
                // which also smart-casts them so category and priority can be read.
                require(o1 is ItemActionListener && o2 is ItemActionListener)
                // For example, ordinals 2 and 0 give 2, so o2 comes first; equal ordinals fall
                // back to priority, so 3 versus 7 gives -4 and o1 comes first.
                val diff = o1.category.ordinal - o2.category.ordinal
                return if (diff == 0) {
                    o1.priority - o2.priority
                } else {
                    diff
                }
            }

            override fun areItemsTheSame(o1: BlacklistEntry, o2: BlacklistEntry): Boolean {
                return o1.hasSameId(o2)
            }

            override fun areContentsTheSame(o1: BlacklistEntry, o2: BlacklistEntry): Boolean {
                return o1.hasSameStateAndPosition(o2)
            }

            // Each callback relays a SortedList change to the matching RecyclerView notification.
            override fun onInserted(position: Int, count: Int) {
                this@SortedItemAdapter.notifyItemRangeInserted(position, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                this@SortedItemAdapter.notifyItemRangeRemoved(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                this@SortedItemAdapter.notifyItemMoved(fromPosition, toPosition)
            }

            override fun onChanged(position: Int, count: Int) {
                this@SortedItemAdapter.notifyItemRangeChanged(position, count)
            }

        })
        // Fills the list with the constructor items, or with the EmptyItem row if there are none.
        rebuild()
    }

}
