/*
 * Runs as a coroutine block that assembles the selection screen's rows into a SectionIndex. The
 * base list is the screen's selection when selection is enabled, otherwise the ratingPrompt's
 * sorted items that canSelect allows. Rows are added in order: the blacklist entries, the excluded
 * items checked, the remaining selectable items unchecked, then, if the screen is enabled, the
 * base list again. The Int returned is the base list's size, not the row count.
 */
package app.launcher

import dralalio.launcher.scrollbar.SectionIndex
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the scrollbar list of the selection screen. Returns it with the size of the
 * base item list it was built from.
 */
internal class SelectionListUpdateContinuation(
    private val screen: AppSelectionSection,
    private val excluded: ArrayList<ItemInfo>,
    private val blacklist: ArrayList<BlacklistEntry>
) : suspend CoroutineScope.() -> Pair<SectionIndex, Int> {

    override suspend fun invoke(scope: CoroutineScope): Pair<SectionIndex, Int> {
        val selected: List<ItemInfo>
        val result: List<ItemInfo>
        val h = screen.hostContext
        // The filter binds only to the else branch: when selection is enabled, screen.selected is
        // used unfiltered.
        selected = if (screen.selectionEnabled) screen.selected else h.ratingPrompt.getSortedItems()
            .filter { screen.canSelect(it) }

        // Sorted base items followed by all items, minus the unselectable and the already listed ones
        result = (screen.sortItems(selected) + screen.allItems)
            .filter { screen.canSelect(it) && it !in excluded }

        val lst = SectionIndex(screen.hostContext, selected.size + result.size + 2)
        blacklist.forEach { lst.addItem(it) }
        for (item in excluded) {
            // Excluded items show checked under selectedSection and keep the screen's
            // onlyShowHidden; the result rows below are always unchecked with onlyShowHidden
            // false.
            lst.addItem(
                SelectableAppRow(
                    screen.hostContext,
                    item,
                    screen,
                    true,
                    ItemDefaults.subtitle(item),
                    screen.selectedSection,
                    screen.singleSelection,
                    screen.onlyShowHidden
                )
            )
        }
        for (item in result) {
            lst.addItem(
                SelectableAppRow(
                    screen.hostContext,
                    item,
                    screen,
                    false,
                    ItemDefaults.subtitle(item),
                    screen.suggestionsSection,
                    screen.singleSelection, onlyShowHidden = false
                )
            )
        }
        // These rows get no subtitle or section and are checked only when also in excluded; a base
        // item that is not excluded also appears among the result rows, so it is listed twice.
        if (screen.enabled) selected.forEach {
            lst.addItem(
                SelectableAppRow(
                    screen.hostContext,
                    it,
                    screen,
                    excluded.contains(it),
                    singleSelection = screen.singleSelection,
                    onlyShowHidden = false
                )
            )
        }
        // With 5 base items, 3 excluded and 10 results this returns 5, though the list holds the
        // blacklist plus 18 rows.
        return Pair(lst, selected.size)
    }
}
