/*
 * Keeps the scrollbar's state for the launcher screens and publishes it through two LiveData: the
 * sections to show and whether the scrollbar is visible. onItemInfo chooses between the current
 * screen's decorations and the list given to setItems, and listPublished records which one was
 * last published. scrollToItemInfo stores a pending item and screen and asks for a scroll unless
 * one is in progress. scrollToPendingItem later consumes that pair. handleScroll reacts to a
 * scroll starting or ending; on the end it re-issues the pending target and reports runs of items
 * to the home screen.
 */
package dralalio.launcher.scrollbar

import androidx.lifecycle.MutableLiveData
import app.launcher.AbstractLauncherItem
import app.launcher.ItemAdapter
import dralalio.launcher.scrollbar.SectionIndex.Section
import app.launcher.FabController
import app.launcher.ProfileStore
import app.launcher.ItemInfo
import app.launcher.ObjectEquality
import app.launcher.PageType
import app.launcher.ScrollbarCallback
import app.launcher.StatusBarAction
import dralalio.launcher.core.CoreComponent

internal class ScrollbarPresenter(
    private val activity: CoreComponent,
    private val homeScreen: ProfileStore,
    private val listener: FabController,
) : ScrollbarCallback {

    @Suppress("PrivatePropertyName")
    private val HIDE_SCROLLBAR_IN_HOME: String = "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME"

    val itemsData = MutableLiveData<List<Section>>()
    val visibilityData = MutableLiveData<Boolean>()

    private var pendingItem : ItemInfo? = null
    private var pendingInfo : AbstractLauncherItem? = null

    private var currentInfo : AbstractLauncherItem? = null
    private var listPublished : Boolean = false

    private var scrolling : Boolean = false

    private var adapter: ItemAdapter = homeScreen.getAdapter()

    /**
     * Read from preferences once, at construction; setHideInHome changes it afterwards without
     * writing it back.
     */
    private var hideInHome: Boolean =
        activity.preferences.getBoolean(HIDE_SCROLLBAR_IN_HOME, false)
    private var items: List<Section> = emptyList()

    init {
        activity.activityEventHub.registry.addListener(this)
    }

    /**
     * Re-issues the stored target only when both the item and the screen are set; scrollToItemInfo
     * stores the same pair again.
     */
    private fun flushPending() {
        pendingItem?.let {
            pendingInfo?.let { info ->
                scrollToItemInfo(it, info)
            }
        }
    }

    private fun dispatchItem(item: ListItem) {
        currentInfo?.items?.forEach { i -> i.updateScrollbar(item) }
    }

    private fun postScrollCancel() {
        activity.activityEventHub.launchActivity.tryEmit(StatusBarAction.SCROLL_CANCEL)
    }

    internal fun handleScroll(
        controller: ScrollbarController,
        scrolling: Boolean,
        scrollState: Int
    ) {
        // Stored before flushPending runs, so when scrolling ends the re-issued target is emitted
        // rather than just stored again.
        this.scrolling = scrolling

        when (scrolling) {
            false -> {
                // Moves are reported only when the home screen's current screen equals
                // currentInfo, but tryEnable still runs on every item.
                val shouldNotify: Boolean = ObjectEquality.isEqual(homeScreen.currentScreen, currentInfo)

                currentInfo?.let { info -> info.items?.let { items ->
                    flushPending()

                    // Each run of consecutive items for which tryEnable() holds is reported as moved
                    var i = 0
                    var pos = 0
                    while (true) {
                        // Index items.size acts as a sentinel that closes the last run. Example:
                        // tryEnable giving true, true, false, true yields onItemMoved(0, 2), then
                        // onItemMoved(3, 1).
                        if (i >= items.size || !items[i].tryEnable()) {
                            if (shouldNotify) {
                                val totalShiftSize = i - pos
                                if (totalShiftSize > 0) {
                                    homeScreen.onItemMoved(pos, totalShiftSize)
                                }
                            }

                            pos = i + 1

                            if (i >= items.size) {
                                // Reached only when currentInfo and its items are non-null;
                                // otherwise a scroll end leaves the controller's visibility
                                // unchanged.
                                listener.setVisible(scrolling)
                                return
                            }
                        }
                        i++
                    }
                }}
            }
            else -> {
                controller.invalidateRecycler()
                listener.setVisible(scrolling)
            }
        }

    }

    fun setHideInHome(hide: Boolean) {
        hideInHome = hide
        updateVisibility()
    }

    // Consumes the target stored by scrollToItemInfo
    internal fun scrollToPendingItem(controller: ScrollbarController) {
        // Scrolls only when the adapter finds the item (index >= 0). pendingItem is cleared even
        // when pendingInfo is null, which drops a half-set target.
        pendingItem?.let { item ->
            pendingInfo?.let { info ->
                homeScreen.setScreen(info, false)
                val position = adapter.indexOfItem(item)
                if (position >= 0) {
                    controller.scrollToPosition(position)
                }
                pendingInfo = null
            }
            pendingItem = null
        }
    }

    /**
     * Hidden only when hideInHome is set and the page is HOME: with hideInHome true, HOME gives
     * false and any other page gives true. A value is posted only when it differs from the stored
     * one or none is stored, so observers see no repeats.
     */
    fun updateVisibility(current: Boolean = homeScreen.currentScreen2 == PageType.HOME) {
        val newValue: Boolean = !hideInHome || !current

        if (visibilityData.value == null
            || !ObjectEquality.isEqual(visibilityData.value, newValue)
        ) {
            visibilityData.setValue(newValue)
        }
    }

    /**
     * The list is always stored but is published only while it is the one shown; otherwise
     * onItemInfo publishes it later.
     */
    fun setItems(items: List<Section>) {
        this.items = items

        if (listPublished) itemsData.setValue(items)
    }

    override fun onCancel() {
        postScrollCancel()
    }

    fun isScrolling() : Boolean = scrolling

    fun refresh() = updateVisibility()

    fun postScrollToTop() {
        activity.activityEventHub.launchActivity.tryEmit(StatusBarAction.SCROLL_TO_TOP)
    }

    /** The screen shown has changed: the scrollbar takes its sections, or the app list's when the screen expands into it. */
    fun addNeedsRefresh(i: AbstractLauncherItem) = onItemInfo(i)

    /**
     * A screen that cannot expand becomes currentInfo, and its decorations are published. An
     * expanding screen keeps currentInfo and publishes the stored list once; later calls leave
     * itemsData alone until a non-expanding screen clears listPublished.
     */
    fun onItemInfo(i: AbstractLauncherItem) {
        when {
            !i.canExpand() -> {
                currentInfo = i
                listPublished = false
                itemsData.setValue(i.decorations)
            }
            else -> {
                if (!listPublished) {
                    itemsData.setValue(items)
                    listPublished = true
                }
            }
        }
    }

    fun scrollToItemInfo(item: ItemInfo, info: AbstractLauncherItem) {
        pendingItem = item
        pendingInfo = info

        // While a scroll is in progress the target is only stored; handleScroll re-issues it when
        // the scroll ends.
        if (isScrolling()) return
        activity.activityEventHub.launchActivity.tryEmit(StatusBarAction.SCROLL_TO_ITEM_INFO)
    }

    fun cancelRecyclerScroll() {
        activity.activityEventHub.launchActivity.tryEmit(StatusBarAction.SCROLL_RECYCLER_VIEW_CANCEL)
    }

    /**
     * A non-header section opens the fab screen (only while the app list is shown), scrolls to the
     * section, passes its item to currentInfo's items, and refreshes all items. A header only asks
     * for a scroll to the top, and only when the home screen is not idle.
     */
    internal fun onItemBound(controller: ScrollbarController, item: Section) {
        when {
            !item.isHeader -> {
                if (listPublished) homeScreen.openFabScreen()
                controller.scrollToItem(item)
                dispatchItem(item.item)
                homeScreen.notifyAllItemsChanged()
            }
            !homeScreen.isIdle() -> postScrollToTop()
        }
    }

    override fun onIdChanged(id: Long) {}
}
