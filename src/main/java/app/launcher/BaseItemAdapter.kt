/*
 * Base for adapters that supply the item list and build a view per item from the launcher context
 * and home-screen store; every change callback does nothing unless a subclass overrides it.
 */
package app.launcher

import dralalio.launcher.core.LauncherComponent

abstract class BaseItemAdapter(
        protected val context: LauncherComponent,
        private val store: HomeScreen
) {
    abstract fun getItems(): List<ItemInfo>
    protected fun getStore() = store
    abstract fun createView(item: ItemInfo): ItemView?

    /** The feed at [area] changed. */
    open fun onAreaChanged(area: Int) = Unit

    /** Items left the workspace. */
    open fun onItemsRemoved(items: List<ItemInfo>) = Unit
    
    open fun onItemsChanged(items: List<ItemInfo>) = Unit
}
