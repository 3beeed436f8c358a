/*
 * Loads and saves launcher item lists per icon key, and INSTANCE defaults to EmptyItemStore.
 */
package app.launcher

interface ItemStore {
    companion object {
        @JvmField
        val INSTANCE: ItemStore = EmptyItemStore()
    }

    fun loadItems(key: IconKey): List<LauncherItem>?
    fun saveItems(key: IconKey, items: List<LauncherItem>)
}
