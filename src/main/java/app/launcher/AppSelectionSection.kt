package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.IconItem
import dralalio.launcher.scrollbar.ItemKind
import dralalio.launcher.scrollbar.ScrollbarSections
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

/**
 * Abstract base for a screen where the user picks apps. It keeps a mutable selection and rebuilds
 * its rows and scrollbar sections on a background dispatcher whenever the rows are submitted.
 */
abstract class AppSelectionSection(
    component: LauncherComponent,
    pageType: PageType,
    internal val allItems: List<ItemInfo>,
    private val reorderable: Boolean,
    internal val singleSelection: Boolean = false,
) : AbstractLauncherItem(component, pageType, arrayOf(4, 9)) {
    /**
     * Starts as a copy of allItems, so every item begins selected. Later edits change only this
     * list, never allItems.
     */
    val selected: MutableList<ItemInfo> = ArrayList(allItems)
    open val enabled = true
    open fun canSelect(item: ItemInfo) = true

    open val suggestions: List<BlacklistEntry> = emptyList()
    /**
     * Guards the first ensureLoaded call, which submits the rows instead of delegating to the
     * superclass.
     */
    private var loaded = false
    open val selectionEnabled = false
    var scrollOffset: Int = 0
        private set

    override val settings: FabImage? = FabImage(context, R.drawable.ic_check_24px)
    internal val hostContext: LauncherComponent get() = launcher
    internal val mediator: LauncherComponent get() = launcher
    open val onlyShowHidden = false

    internal val selectedSection = IconItem(
        icon = context.tinted(R.drawable.ic_check_24px),
        label = launcher.context.getString(R.string.card_title_selected),
        kind = ItemKind.SELECTED,
    )
    internal val suggestionsSection = IconItem(
        icon = context.tinted(R.drawable.ic_lightbulb_24px),
        label = launcher.context.getString(R.string.card_title_suggested),
        kind = ItemKind.SUGGESTIONS,
    )

    /**
     * Recomputed on every read from the current selection size. For example, three selected items
     * give the app_count plural for quantity 3.
     */
    override val flags: ItemFlags? get() {
        val size = selected.size
        return ItemFlags(launcher.context.resources.getQuantityString(R.plurals.app_count, size, size))
    }

    /**
     * The first call starts the row build and returns false. Every later call returns whatever the
     * superclass returns.
     */
    override fun ensureLoaded(): Boolean {
        if (!loaded) {
            loaded = true
            submitLauncherItems(selected)
            return false
        }
        return super.ensureLoaded()
    }

    /** Builds the rows of the screen from [items]. */
    open fun submitLauncherItems(items: List<ItemInfo>) {
        scope.launch { updateHsiListAndScrollbarAsync() }
    }

    /** The selection changed: the title's count follows. */
    private fun notifySelectionChanged() {
        if (isInManager) launcher.themeHelper.applyState(this)
        persistSelection(selected)
    }

    /** Stores a changed selection where the screen keeps it at once (none by default). */
    open fun persistSelection(list: List<ItemInfo>) = saveItems(list)

    open fun saveItems(activeItems: List<ItemInfo>?) = Unit

    /**
     * In single-selection mode, checking clears the list first, so at most one item remains.
     * Unchecking is ignored in that mode, so the last item cannot be removed. Otherwise, a
     * notification is sent only when the list actually changes.
     */
    fun setItemSelected(item: ItemInfo, checked: Boolean) {
        if (checked) {
            if (singleSelection) selected.clear()
            if (!selected.contains(item)) {
                selected.add(item)
                notifySelectionChanged()
            }
        } else {
            if (!singleSelection && selected.remove(item))
                notifySelectionChanged()
        }
    }

    /**
     * A move is allowed only for reorderable screens, and only when both rows are AppRow entries
     * that are currently selected. Both the adapter rows and the selection order are swapped so
     * the two stay in step. For example, rows 2 and 3 whose entries sit at selection indices 0 and
     * 1 swap those two places.
     */
    override fun canMove(fromItemIndex: Int, toItemIndex: Int): Boolean {
        if (reorderable) {
            val from = items[fromItemIndex] as? AppRow ?: return false
            val to = items[toItemIndex] as? AppRow ?: return false
            val fromSelectedIndex = selected.indexOf(from.entry)
            val toSelectedIndex = selected.indexOf(to.entry)
            if (fromSelectedIndex != -1 && toSelectedIndex != -1) {
                Collections.swap(items, fromItemIndex, toItemIndex)
                Collections.swap(selected, fromSelectedIndex, toSelectedIndex)
                manager.getAdapter().notifyItemMoved(fromItemIndex, toItemIndex)
                return true
            }
        }
        return false
    }

    /**
     * Orders the items with SelectionOrderComparator and keeps at most the first eight.
     */
    internal open fun sortItems(items: List<ItemInfo>) = items.sortedWith(SelectionOrderComparator).take(8)

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Snapshots are handed to the background computation so it never sees later edits
        val selectedItems = ArrayList(selected)
        val suggestionItems = ArrayList(suggestions)
        // The scrollbar data and scroll offset are computed on Dispatchers.Default. The three
        // assignments below run only after that computation returns.
        val (scrollbarData, offset) = withContext(
            Dispatchers.Default,
            SelectionListUpdateContinuation(this, selectedItems, suggestionItems),
        )
        updateItems(scrollbarData.items)
        decorations = scrollbarData.sections
        scrollOffset = offset
    }

    /**
     * Orders by higher row first, then higher column, then ascending item id, then higher
     * position. For example, a row-5 item comes before a row-2 item, because comparing row 2
     * against row 5 gives 5 − 2 = 3.
     */
    private object SelectionOrderComparator : Comparator<ItemInfo> {
        override fun compare(lhs: ItemInfo, rhs: ItemInfo): Int {
            var value = rhs.getRow() - lhs.getRow()
            if (value != 0) return value
            value = rhs.getColumn() - lhs.getColumn()
            if (value != 0) return value
            value = lhs.getItemId().compareTo(rhs.getItemId())
            if (value != 0) return value
            return rhs.getPosition() - lhs.getPosition()
        }
    }

    companion object
}
