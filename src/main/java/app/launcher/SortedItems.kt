package app.launcher

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

/** The items of a [BaseListAdapter], kept in their own order; changes reach the adapter as they happen. */
class SortedItems<T : SortedItems.Diffable<T>>(type: Class<T>, adapter: RecyclerView.Adapter<*>) : Iterable<T> {

    /** An item that knows its place ([compareTo]), whether it is the same as another and whether it shows the same. */
    interface Diffable<T> : Comparable<T> {
        /** The layout that shows the item, also its view type. */
        val stableId: Int

        fun areContentsTheSame(other: T): Boolean

        fun hasSameContent(other: T): Boolean
    }

    private val list = SortedList(type, object : SortedListAdapterCallback<T>(adapter) {
        override fun compare(first: T, second: T): Int = first.compareTo(second)
        override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem.hasSameContent(newItem)
        override fun areItemsTheSame(first: T, second: T): Boolean = first.areContentsTheSame(second)
    })

    val size: Int get() = list.size()

    operator fun get(index: Int): T = list.get(index)

    fun replaceAll(items: Collection<T>) = list.replaceAll(items)

    fun submitList(items: Collection<T>) = replaceAll(items)

    /** Puts [item] in the place of the item that is the same as it. */
    fun updateItem(item: T) {
        for (i in 0 until list.size()) {
            if (list.get(i).areContentsTheSame(item)) {
                list.updateItemAt(i, item)
                return
            }
        }
        list.add(item)
    }

    override fun iterator(): Iterator<T> = (0 until list.size()).map { list.get(it) }.iterator()
}
