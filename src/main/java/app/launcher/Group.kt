package app.launcher

/** A row of the Feed table: the item that stands at [index] of the home page's section [position]. */
class Group(val position: Int, val type: Int, val itemId: Int, val itemType: Int, val index: Int) {
    val key: EntryKey get() = EntryKey(itemId, itemType)
}
