package app.launcher

/**
 * The Feed table's dao (Room's `saveDao`): the items of the home page's sections and of each
 * item's and profile's feed, as rows (id, type, item_id, item_type, item_index); and the
 * ContextualProfile rows that own feeds.
 */
abstract class ShortcutStore {
    /** The rows of the feeds of [type], in their order. */
    abstract fun getGroups(type: Int): Array<Group>

    /** The items of feed [id] of [type], in their order. */
    abstract fun queryKeys(id: Int, type: Int): List<EntryKey>

    abstract fun deleteFeed(id: Int, type: Int)

    abstract fun insertAll(groups: List<Group>)

    /** Drops the given items of [itemType] from every feed. */
    abstract fun removeItems(itemIds: List<Int>, itemType: Int)

    /** Drops the item [itemId] of [itemType] from every feed. */
    abstract fun removeItem(itemId: Int, itemType: Int)

    abstract fun clearAll()

    abstract fun getTasks(): List<ContextualProfile>

    /** The contextual profile [uuid], or null. */
    abstract fun getTask(uuid: String): ContextualProfile?

    /** Stores [profile]; returns its new feed id. */
    abstract fun insertTask(profile: ContextualProfile): Long

    abstract fun touchTask(feedType: Int, lastTriggerTime: Long)

    /** Stores [items] as the whole of feed [id] of [type]. */
    open fun saveItems(id: Int, type: Int, items: List<ItemInfo>) {
        deleteFeed(id, type)
        insertAll(items.mapIndexed { index, item -> Group(id, type, item.info.id, item.info.type, index) })
    }

    /** Stores [item] as the one item of feed [id] of [type], or empties the feed. */
    open fun save(id: Int, type: Int, item: ItemInfo?) = saveItems(id, type, listOfNotNull(item))
}
