/*
 * Builds the candidate list for the floating button's action picker and stores the chosen entry
 * under one of two preference keys. sortItems filters the incoming items, orders them with
 * ItemComparator, puts four PlaceholderItem entries in front and keeps at most eight.
 * persistSelection writes the first selected item's id, then opens the manager's FAB state. The
 * search preference is read once, at construction.
 */
package app.launcher

import dralalio.launcher.core.LauncherComponent

class FabSearchItems(
    launcher: LauncherComponent,
    private val prefKey: String,
    item: ItemInfo?
) : AppSelectionSection(
    launcher,
    PageType.FAB,
    item?.let { listOf(it) } ?: emptyList(),
    false,
    true
) {
    private val searchEnabled: Boolean = launcher.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)
    private val searchVisible: Boolean = searchEnabled
    private val defaultItems: List<BlacklistEntry> = emptyList()

    init {
        // Any other key throws IllegalArgumentException at construction, so persistSelection only
        // ever writes one of these two.
        require(prefKey == "dralalio.launcher.key.FAB_TAP_ACTION" || prefKey == "dralalio.launcher.key.FAB_SWIPE_ACTION")
    }

    override val enabled: Boolean
        get() = searchVisible

    override val suggestions: List<BlacklistEntry>
        get() = defaultItems

    override fun sortItems(list: List<ItemInfo>): List<ItemInfo> {
        var candidate: ItemInfo
        val merged = mutableListOf<ItemInfo>()
        val it = list.iterator()
        while (true) {
            if (!it.hasNext()) {
                break
            } else {
                candidate = it.next()
                // Keep only flagged search shortcuts and the Google search apps
                if (searchEnabled && candidate is AppItem && (candidate.timestamp and 0x40L) == 0x40L)
                    merged.add(candidate)
                else if (candidate.getContainerTitle() == "com.google.android.googlequicksearchbox" || candidate.getContainerTitle() == "com.google.android.apps.searchlite")
                    merged.add(candidate)
            }
        }
        merged.sortWith(ItemComparator)
        // Placeholders are inserted after sorting, so they always lead in the order 1, 2, 3, 0.
        // With take(8), at most four filtered items survive; for example, six matches give 4 + 4 =
        // 8 rows.
        merged.add(0, PlaceholderItem(launcher, 1))
        merged.add(1, PlaceholderItem(launcher, 2))
        merged.add(2, PlaceholderItem(launcher, 3))
        merged.add(3, PlaceholderItem(launcher, 0))
        return merged.take(8)
    }

    override fun persistSelection(list: List<ItemInfo>) {
        // Only the first entry is stored. An empty list leaves the preference unchanged but still
        // opens the FAB state.
        val sel: ItemInfo? = list.firstOrNull()
        if (sel != null) {
            val edit = launcher.preferences.edit()
            edit.putInt(prefKey, sel.info.id)
            edit.apply()
        }
        launcher.modelManager.openFabState()
    }

    private object ItemComparator : Comparator<ItemInfo> {
        /**
         * Orders by row descending, then column descending, then item id ascending, then info id
         * descending.
         */
        override fun compare(item: ItemInfo, other: ItemInfo): Int {
            var value: Int = other.getRow() - item.getRow()
            if (value != 0)
                return value
            value = other.getColumn() - item.getColumn()
            if (value != 0)
                return value
            value = item.getItemId().compareTo(other.getItemId())
            if (value != 0)
                return value
            return other.info.id - item.info.id
        }
    }
}
