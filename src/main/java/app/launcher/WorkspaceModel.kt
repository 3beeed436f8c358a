package app.launcher

import android.annotation.SuppressLint
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.shortcut.ShortcutInfo
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.ResizableWidgetCell

/**
 * Holds the workspace's items in three stores: an array of app slots indexed by item id, and
 * widget and shortcut lists searched by id. Loading fills all three from a database snapshot. The
 * add and remove methods change them under the object's lock, and lookups route on an entry key's
 * type. A merged, sorted view of valid apps and shortcuts is cached until it is invalidated or
 * reloaded.
 */
class WorkspaceModel(
    private val core: CoreComponent,
    database: DatabaseSnapshot
) : DataListener, ShortcutResolver {

    /**
     * These stores stay null until load runs from init, and every !! in the class relies on that.
     */
    private var widgets: MutableList<ResizableWidgetCell>? = null
    private var shortcuts: MutableList<ShortcutInfo>? = null
    /**
     * A slot's index is the app's info.id, and gaps hold null.
     */
    private var appSlots: Array<AppItem?>? = null
    /**
     * Cache for getSortedItems. Null means the next call rebuilds it.
     */
    private var sortedItems: List<ItemInfo>? = null
    /**
     * Orders by info.id. The widget and shortcut lists must stay in this order, or the binary
     * searches in addWidget and addShortcut give wrong positions.
     */
    private val idComparator = Comparator<ItemInfo> { first, second -> first.info.id.compareTo(second.info.id) }
    /**
     * This list is not guarded by the lock. notifyItemsChanged iterates a copy of it, but
     * onItemsChanged does not.
     */
    private val listeners: MutableList<DataListener> = ArrayList()

    init {
        load(database)
    }

    /** The search's name for [getValidCells]. */
    @get:JvmName("validCellList")
    val validCells get() = getValidCells()

    override fun matches(customShortcut: Choice)= true

    override fun onItemsChanged(
        added: List<ItemInfo>,
        changed: List<ItemInfo>,
        removed: List<ItemInfo>
    ) {
        for (listener in listeners) {
            listener.onItemsChanged(added, changed, removed)
        }
    }

    @Synchronized
    fun invalidateSorted() {
        // The add and remove methods do not clear the cache themselves, so callers use this to
        // force a rebuild.
        sortedItems = null
    }

    @Synchronized
    fun addAppSlot(app: AppItem){
        val index = app.info.id
        if (index >= appSlots!!.size) {
            // The array grows with ten spare slots. For example, if the size is 5 and the id is 7,
            // the new size is 18, and copyOf pads the new slots with null.
            appSlots = appSlots!!.copyOf(index + 1 + 10)
        }
        appSlots!![index] = app
    }

    @Synchronized
    fun addWidget(widget: ResizableWidgetCell) {
        val list = widgets!!
        // When the id is absent, binarySearch returns minus the insertion point minus one. For
        // example, -3 means insert at index 2, which keeps the list in id order.
        val index = list.binarySearch(widget, idComparator)
        // On a duplicate id, an error is logged and the old entry is replaced in place, so the
        // list size is unchanged.
        if (index >= 0) {
            val old = list[index]
            RuntimeException("Widget inserted, but overwritten. New: $widget Old: $old").logError()
            list[index] = widget
        } else {
            list.add((if (index < 0) -index - 1 else index), widget)
        }
    }

    @Synchronized
    fun addShortcut(shortcut: ShortcutInfo) {
        val list = shortcuts!!
        val index = list.binarySearch(shortcut, idComparator)
        if (index >= 0) {
            val old = list[index]
            RuntimeException("Shortcut inserted, but overwritten. New: $shortcut Old: $old").logError()
            list[index] = shortcut
        } else {
            list.add((if (index < 0) -index - 1 else index), shortcut)
        }
    }

    @Synchronized
    fun addItem(item: ItemInfo) {
        // Type 0 is an app, 1 a widget and 2 a shortcut; any other code throws. The cast fails if
        // the type code does not match the item's class.
        when (item.getInfoType()) {
            0 -> addAppSlot(item as AppItem)
            1 -> addWidget(item as ResizableWidgetCell)
            2 -> addShortcut(item as ShortcutInfo)
            else -> throw SwitchCaseException(item.getInfoType())
        }

    }

    @Synchronized
    fun removeAppSlot(index: Int) {
        // An id past the end of the array is ignored. The slot becomes null and the array is never
        // shrunk.
        if (index < appSlots!!.size) {
            appSlots!![index] = null
        }
    }

    @Synchronized
    fun removeWidget(id: Int) {
        // This is a linear scan that removes every entry with the id. It does nothing if none
        // match.
        widgets!!.removeAll { it.info.id == id }
    }

    @Synchronized
    fun removeShortcut(id: Int) {
        shortcuts!!.removeAll { it.info.id == id }
    }

    @SuppressLint("SwitchIntDef")
    private fun dispatchRemove(key: EntryKey) {
        // This uses the same type codes as addItem. Type 6 has no store, so removing it throws.
        when (key.type) {
            0 -> removeAppSlot(key.id)
            1 -> removeWidget(key.id)
            2 -> removeShortcut(key.id)
            else -> throw SwitchCaseException(key.type)
        }
    }

    /** Every known item. */
    val items get() = getSortedItems()

    fun findItem(key: EntryKey, onlyAvailable: Boolean) = fetchItem(key, onlyAvailable)

    @Synchronized
    fun fetchItem(key: EntryKey, onlyAvailable: Boolean): ItemInfo? {
        return lookupItem(key, onlyAvailable)
    }

    /**
     * Keys that are missing or filtered out are skipped, so the result can be shorter than keys.
     * Its order follows keys.
     */
    @Synchronized
    fun resolveItems(keys: List<EntryKey>, onlyAvailable: Boolean): List<ItemInfo> {
        val resolved = ArrayList<ItemInfo>()
        for (key in keys) {
            val item = lookupItem(key, onlyAvailable)
            item?.let { resolved.add(it) }
        }

        return resolved
    }

    fun getWidgets(): List<ResizableWidgetCell> {
        synchronized(this) {
            // Returns a copy, so callers can iterate it while the model keeps changing.
            return ArrayList(widgets!!)
        }
    }

    fun getShortcuts(): List<ShortcutInfo> {
        synchronized(this) {
            return ArrayList(shortcuts!!)
        }
    }

    @Synchronized
    fun getSortedItems(): List<ItemInfo> {
        // The cached list is returned as is, so later adds and removes do not show until
        // invalidateSorted or load is called.
        if (sortedItems != null) {
            return sortedItems!!
        }

        // Widgets are left out. Apps are pre-filtered, but shortcuts are included whether or not
        // they are available.
        val cells = getValidCells()
        val shortcuts = getShortcuts()

        val result: MutableList<ItemInfo> = ArrayList(
            cells.size + shortcuts.size
        )
        result.addAll(cells)
        result.addAll(shortcuts)

        result.sortWith(ItemInfo.getComparator(core))
        sortedItems = result
        return result
    }

    @Synchronized
    fun getValidCells(): List<AppItem> {
        // This drops empty slots, unavailable apps, and apps in the same package as the host
        // context.
        return appSlots!!
            .filterNotNull()
            .filter { it.isAvailable && it.appInfo.componentName.packageName != core.context.packageName }
    }

    private fun findWidget(id: Int): ResizableWidgetCell? {
        return widgets!!.firstOrNull { it.info.id == id }
    }

    private fun findShortcut(id: Int): ShortcutInfo? {
        return shortcuts!!.firstOrNull { it.info.id == id }
    }

    @Synchronized
    fun getApp(index: Int, onlyAvailable: Boolean): AppItem? {
        val app = appAt(index)
        return if (app != null) {
            // An unavailable app is returned only when onlyAvailable is false.
            if (!app.isAvailable && onlyAvailable)null else app
        } else null
    }

    @Synchronized
    fun getShortcut(id: Int, onlyAvailable: Boolean): ShortcutInfo? {
        return findShortcut(id).let {
            if (it == null || (!it.isAvailable && onlyAvailable)) null else it
        }
    }

    @Synchronized
    fun getItem(key: EntryKey, onlyAvailable: Boolean): ItemInfo? {
        return lookupItem(key, onlyAvailable)
    }

    private fun lookupItem(key: EntryKey, onlyAvailable: Boolean): ItemInfo? {
        val item: ItemInfo? = when (key.type) {
            0 -> appAt(key.id)
            1 -> findWidget(key.id)
            2 -> findShortcut(key.id)
            // Type 6 builds a new placeholder on every call. It is never stored in the model, so
            // lookups by id always succeed for it.
            6 -> PlaceholderItem(
                core,
                key.id
            )
            else -> throw SwitchCaseException(key.type)
        }
        // Only apps and shortcuts are filtered for availability. Widgets and placeholders are
        // returned whenever they are found.
        return item?.let { if (((it as? AppItem)?.isAvailable == false || (it as? ShortcutInfo)?.isAvailable == false) && onlyAvailable) null else it }
    }

    @Synchronized
    fun getAppSlots(): Array<AppItem?> {
        // This is a shallow copy: resizing or clearing it leaves the model alone, but the AppItem
        // objects are shared.
        return appSlots!!.copyOf()
    }

    @Synchronized
    fun deleteItem(key: EntryKey) {
        dispatchRemove(key)
    }

    @Synchronized
    fun removeItems(keys: List<EntryKey>) {
        for (key in keys) {
            dispatchRemove(key)
        }
    }

    override fun resolve(choice: Choice, host: ActionRow.ItemHost): ActionRow {
        val keyBuilder = StringBuilder()
        val appShortcuts = appSlots!!.filterNotNull()
        // The row's data key is built from the first 30 apps only
        for (appShortcut in appShortcuts.asSequence().take(30)) {
            keyBuilder.append(Math.abs(appShortcut.getPosition()))
            keyBuilder.append(Math.abs(appShortcut.getItemId().hashCode()))
            keyBuilder.append(Math.abs(appShortcut.appInfo.hashCode()))
        }

        return ActionRow(
            host,
            title = "",
            onClick = { _, _ -> }
        )
    }

    private fun appAt(index: Int): AppItem? {
        // An id at or past the end of the array gives null instead of throwing.
        return if (index >= appSlots!!.size) null else appSlots!![index]
    }

    /** Tells the listeners what one change added, changed and removed. */
    fun notifyItemsChanged(added: List<ItemInfo>, changed: List<ItemInfo>, removed: List<ItemInfo>) {
        // Iterating a snapshot lets a listener add or remove listeners during its callback.
        listeners.toList().forEach { it.onItemsChanged(added, changed, removed) }
    }

    fun addListener(listener: DataListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun load(database: DatabaseSnapshot) {
        val count = database.count
        // the sorted list is made again from what is loaded
        sortedItems = null

        // Sized count + 1, so every record.position must lie in 0..count. For example, a count of
        // 3 allows positions 0 to 3.
        appSlots = arrayOfNulls(count + 1)
        val records = database.entries

        var channelCount = 0
        for (record in records) {
            appSlots!![record.position] = AppItem(core, record)
            // Records with this flag add their position to channelCount. For example, flagged
            // positions 2 and 5 give 7.
            if ((record.flags and 0x10) == 0x10) {
                channelCount += record.position
            }
        }

        val cachedFlags = core.saveManager
            .getLong("channel_multiplier")

        // The total is scaled by the saved multiplier, or by 1 if none is stored. For example, 7 ×
        // 2 gives 14 refresh calls.
        val size = channelCount * (cachedFlags?.toInt() ?: 1)
        for (i in 0 until size) {
            core.analytics
                .refresh(Choice.CHANNEL_VERSION, this)
        }

        val shortcuts = database.shortcuts
        // This replaces the list wholesale in snapshot order. It must already be in id order for
        // the binary search in addShortcut.
        this.shortcuts = shortcuts.map { ShortcutInfo(core, it) }.toMutableList()

        val widgets = database.widgets

        // The same holds here for addWidget's binary search.
        this.widgets = widgets.map { ResizableWidgetCell(core, it) }.toMutableList()
    }

    /**
     * Like addListener, this runs outside the lock.
     */
    fun removeListener(listener: DataListener) {
        listeners.remove(listener)
    }

}
