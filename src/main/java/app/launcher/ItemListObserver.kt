package app.launcher

/** Observes a list of items that stands at a position of the home screen's sections. */
interface ItemListObserver {
    fun onItemInserted(position: Int, item: ItemInfo)

    fun onItemRemoved(position: Int, item: ItemInfo)

    fun onItemsChanged(
        position: Int,
        items: List<ItemInfo>,
        previousItems: List<ItemInfo>,
        insertedItems: Collection<ItemInfo>,
        removedItems: Collection<ItemInfo>
    )

    /** The feeds' items that were added, removed or changed since the last call. */
    fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, modified: List<ItemInfo>) = Unit

    /** Whether the list at [position] is of interest to this observer. */
    fun isAllowed(position: Int): Boolean
}
