/*
 * Funnels every insert, remove and batch change into one onPositionChanged hook for subclasses,
 * and filters positions through an optional array of allowed values.
 */
package app.launcher

abstract class FilteredListObserver(private val allowedValues: Array<Int>?) : ItemListObserver {
    /** Observes the items of the positions given; with none given, of every position. */
    constructor(vararg positions: Int) : this(if (positions.isEmpty()) null else positions.toTypedArray())

    open fun onPositionChanged(position: Int) {}

    fun isFilterEmpty(): Boolean {
        // False for the null filter, which allows every position; true only for an empty array,
        // which allows none.
        return allowedValues != null && allowedValues.isEmpty()
    }

    override fun onItemInserted(position: Int, item: ItemInfo) {
        onPositionChanged(position)
    }

    override fun onItemRemoved(position: Int, item: ItemInfo) {
        onPositionChanged(position)
    }

    override fun onItemsChanged(position: Int, items: List<ItemInfo>, previousItems: List<ItemInfo>, insertedItems: Collection<ItemInfo>, removedItems: Collection<ItemInfo>) {
        onPositionChanged(position)
    }

    override fun isAllowed(position: Int): Boolean {
        return allowedValues?.contains(position) ?: true
    }
}
