package app.launcher

import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.SectionIndex
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class AbstractLauncherItem protected constructor(
    protected val launcher: LauncherComponent,
    val item: PageType,
    integers: Array<Int> = emptyArray(),
    private val parent: AbstractLauncherItem? = null
) : FilteredListObserver(integers), FavoritesLayout.LayoutListener {

    protected var needsRefresh: Boolean = false
        private set
    var items: MutableList<BlacklistEntry> = ArrayList(0); protected set
    var decorations: List<SectionIndex.Section> = emptyList(); protected set

    protected val manager: ProfileStore = launcher.modelManager
    val isInManager: Boolean get() = manager.isSameScreen(this)

    /**
     * The Job is a child of the launcher's Job, so the launcher's cancellation stops this screen's
     * work, while detach() cancels only this screen's scope.
     */
    protected val scope: CoroutineScope = CoroutineScope(Job(launcher.coroutineContext[Job]) + Dispatchers.Main)

    protected val itemList: MutableList<BlacklistEntry>
        get() = items

    protected val context: Context get() = launcher.context

    open fun detach() {
        scope.cancel("AQb/wh61duYceEYBbp8[$item] KQL52A+yavEr")
        launcher.favoritesLayout.removeListener(this)
        launcher.shareModel.removeChangeListener(this)
    }

    fun markNeedsRefresh() {
        needsRefresh = true
    }

    protected fun markRefreshIfInManager() {
        // Only the screen currently shown queues a scrollbar refresh; hidden screens skip it.
        if (!isInManager)
            return
        launcher.scrollBar.addNeedsRefresh(this)
    }

    /** A feed that the screen shows changed: the screen reloads while it is shown. */
    override fun onPositionChanged(position: Int) {
        if (isInManager) ensureLoaded()
    }

    open fun attach() {
        // Checked first so a repeated attach() does not register this screen twice with
        // shareModel.
        if (this !in launcher.shareModel.changeListeners)
            launcher.shareModel.addChangeListener(this)
        launcher.favoritesLayout.addListener(this, false)
    }

    open fun register() {
        markRefreshIfInManager()
        launcher.themeHelper.applyState(this)
        manager.addItems(items, true)
    }

    open fun clearNeedsRefresh() {
        needsRefresh = false
    }

    open fun canBeRemoved(): Boolean {
        // Goes back to the parent screen when there is one, otherwise to the default screen.
        return if (parent != null)
            manager.setScreen(parent)
        else
            manager.openDefaultScreen()
    }

    open val isSelected: Boolean get() = false

    open val flags: ItemFlags?
        get() = getHeader()

    /** The title row: the form the shortcut preview overrides. */
    open fun getHeader(): ItemFlags? = null

    open val isAllowed: Boolean get() = true

    open val settings: FabImage?
        get() = null

    fun replaceMatchingItems(list: MutableList<PackageUser>) {
        val managed = isInManager
        val size = items.size
        // Rows are replaced in place, so indexes and the list size stay unchanged; the manager
        // hears of each replacement only while this screen is shown.
        for (index in 0 until size) {
            val listItem = items[index]
            if (listItem is AppRow && list.contains(listItem.entry.getContainer())) {
                items[index] = launcher.notificationController.decorateRow(launcher, listItem)
                if (managed)
                    manager.onItemInserted(index)
            }
        }
    }

    open fun canMove(s: Int, t: Int): Boolean {
        return false
    }

    protected open val isDraggable: Boolean get() = false

    open fun onFocus(view: View) {
        handleClick()
    }

    /** The floating button was tapped; true when the screen handled it. */
    open fun handleClick(): Boolean = onActionClicked()

    open fun onActionClicked(): Boolean = false

    open fun onClick(view: View) = Unit

    /** A long press on the floating button: the screen's menu. */
    open fun onMenuClick(view: View) = Unit

    open fun onLongClick(view: View): Boolean {
        return false
    }

    override fun onLayoutChanged(layout: FavoritesLayout) = Unit

    /** Builds the screen's rows (with [updateItems]); [ensureLoaded] runs it. */
    open suspend fun updateHsiListAndScrollbarAsync() = Unit

    /** Starts building the rows when the screen is shown; false when it has nothing to load. */
    open fun ensureLoaded(): Boolean {
        // on the launcher's scope: detach() cancels the screen's own, and a screen left is shown again later
        launcher.launch { updateHsiListAndScrollbarAsync() }
        return true
    }

    /** Shows [newItems] as the screen's rows. */
    protected fun updateItems(newItems: List<BlacklistEntry>) {
        // Copies into a new list, so later edits to items never change the caller's list.
        items = newItems.toMutableList()
        if (isInManager) manager.addItems(items, false)
    }

    open fun canExpand(): Boolean {
        return false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is AbstractLauncherItem)
            return false
        // Screens are equal only when they hold the same PageType instance; hashCode stays
        // consistent because equal screens hash the same item.
        return item === other.item
    }

    override fun hashCode(): Int {
        return Objects.hash(item)
    }

    override fun toString(): String {
        return "AQb/wh61duYceEYBbp8[$item]"
    }
}
