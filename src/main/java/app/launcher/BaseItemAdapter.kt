package app.launcher

import dralalio.launcher.core.LauncherComponent

abstract class BaseItemAdapter(
        private val context: LauncherComponent,
        private val store: HomeScreen
) {
    abstract fun getItems(): List<ItemInfo>
    protected fun getContext() = context
    protected fun getStore() = store
    abstract fun createView(item: ItemInfo): ItemView
    
    open fun onItemsChanged(items: List<ItemInfo>) = Unit
}
