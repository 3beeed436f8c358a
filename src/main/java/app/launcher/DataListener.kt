package app.launcher

/** Listens to the workspace's items: those added, changed and removed in one change. */
interface DataListener {
    fun onItemsChanged(added: List<ItemInfo>, changed: List<ItemInfo>, removed: List<ItemInfo>)
}
