/*
 * Holds the launcher's home list and decides which screen feeds it. A single adapter and linear
 * layout manager back the list, and setScreen swaps the active screen by detaching the old one and
 * attaching the new. init() must run before any other call, because currentScreen, fabState and
 * fabController are lateinit and are set only there. Package changes from onChanged are collected
 * in pendingItems and applied in one batch on the main looper to the home and app-list screens.
 * Other callbacks either become adapter notify calls or are passed on to the current screen.
 */
package app.launcher

import android.os.Handler
import android.os.Looper
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationActionItem
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.SingleLiveEvent
import androidx.lifecycle.LiveData

class ProfileStore(
    private val launcher: LauncherComponent,
) : DataListener,
    ScrollbarCallback,
    NotificationManager.NotificationManagerListener {

    /**
     * Every screen shares this one adapter, and all the notify calls in this class go through it.
     */
    private val adapter = ItemAdapter(launcher)

    /** Drags and swipes of the home list's rows, answered by the adapter. */
    val touchCallback = ItemMoveCallback(adapter)
    private val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(launcher.context)

    /**
     * onChanged adds to this list and flushPendingRunnable empties it, so an empty list means no
     * flush is queued.
     */
    private val pendingItems = mutableListOf<PackageUser>()
    private val mainHandler = Handler(Looper.getMainLooper())

    // Applies the collected package changes in one batch on the next main-loop pass.
    private val flushPendingRunnable = Runnable {
        // Both screens receive the same batch. Clearing it last lets the next onChanged see an
        // empty list and post a new flush.
        fabState.replaceMatchingItems(pendingItems)
        fabController.replaceMatchingItems(pendingItems)
        pendingItems.clear()
    }

    /**
     * Unset until init(). Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var currentScreen: AbstractLauncherItem
        private set
    /**
     * Only setScreen turns this on and off, around the steps that detach the old screen and attach
     * the new one.
     */
    private var inTransition = false
    lateinit var fabState: HomeScreen
        private set
    lateinit var fabController: AllAppsScreen
        private set
    var skipRefresh = false
        set(value) {
            field = value
        }

    init {
    }

    /**
     * Without force, this returns false when skipRefresh is set or when the new screen has the
     * same item (page type) as the current one. For example, opening fabState while it is already
     * shown does nothing and returns false. It returns true once the screen has been swapped.
     */
    fun setScreen(screen: AbstractLauncherItem, force: Boolean = false): Boolean {
        if (!force) {
            if (skipRefresh || currentScreen.item == screen.item) return false
        }
        // Throws IllegalArgumentException if setScreen is entered again while a swap is still
        // under way, for instance from a screen's attach or ensureLoaded.
        require(!inTransition) { "Updated screen during screen transition" }
        inTransition = true
        // The outgoing screen's refresh flag is cleared in every case, but it is only detached
        // when isAllowed holds.
        currentScreen.clearNeedsRefresh()
        if (currentScreen.isAllowed) {
            currentScreen.detach()
        }
        currentScreen = screen
        KustomVariableBridge.attachWatcher(launcher.navigationHelper)
        if (screen.isAllowed) {
            screen.attach()
            screen.ensureLoaded()
        }
        inTransition = false
        currentScreen.register()
        return true
    }

    /**
     * fabController is built from fabState, so fabState must exist first. Listeners are registered
     * only after all three screens exist.
     */
    fun init() {
        currentScreen = EmptySectionsAdapter(launcher)
        fabState = HomeScreen(launcher, adapter)
        fabController = AllAppsScreen(launcher, fabState)
        launcher.ratingPrompt.addListener(this)
        launcher.activityEventHub.registry.addListener(this)
    }

    override fun onResume() {}

    fun onPause() {}

    /**
     * Returns false when the row does not move (p equals i) or when the target row has no visible
     * handle. Otherwise the current screen decides. For example, canMoveItem(2, 2) is false.
     */
    fun canMoveItem(p: Int, i: Int): Boolean {
        if (p == i) return false
        val item = adapter.items[i]
        if (!isTouchBoundsChecked(item)) return false
        return currentScreen.canMove(p, i)
    }

    /**
     * Walks every row and rebinds only the notification rows whose controller reports them expired
     * at currentTime, using payload 3.
     */
    private fun pruneExpired(currentTime: Long) {
        adapter.items.forEachIndexed { index, item ->
            if (item is NotificationActionItem && item.getController().isExpired(currentTime)) {
                adapter.notifyItemChanged(index, 3)
            }
        }
    }

    override fun onSessionChanged(session: MediaSessionTracker.ActiveSession?) {}

    override fun setTimeout(currentTime: Long) {
        pruneExpired(currentTime)
    }

    fun isViewHandled(view: View): Boolean {
        return currentScreen.onLongClick(view)
    }

    fun addItems(items: List<BlacklistEntry>, scrolling: Boolean) {
        adapter.submitItems(items, scrolling)
    }

    /**
     * Only the first change of a batch posts the runnable, and later changes just append. Three
     * changes before the loop runs give one post and a batch of three.
     */
    override fun onChanged(packageUser: PackageUser, changed: Boolean) {
        if (changed) {
            if (pendingItems.isEmpty()) {
                mainHandler.post(flushPendingRunnable)
            }
            pendingItems += packageUser
        }
    }

    override fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, changed: List<ItemInfo>) {
        notifyRangeChangedAll()
        // the app list and the scrollbar's letters follow apps installed, changed and removed
        fabController.ensureLoaded()
    }

    /**
     * Any key other than the two handled here throws SwitchCaseException.
     */
    fun onFabKeyChanged(key: String) {
        val item = when (key) {
            "dralalio.launcher.key.FAB_TAP_ACTION" -> fabState.fabTapAction
            "dralalio.launcher.key.FAB_SWIPE_ACTION" -> fabState.fabSwipeAction
            else -> throw SwitchCaseException(key)
        }
        val fabSearchItems = FabSearchItems(launcher, key, item)
        setScreen(fabSearchItems)
    }

    val currentScreen2: PageType
        get() = currentScreen.item

    fun removeItemsFor(item: TouchBoundsItem) {
        // Rows are matched by equality of their item info, so every matching row is refreshed and
        // rebound with payload 1.
        val target = item.getItemInfo()
        adapter.items.forEachIndexed { index, listItem ->
            if (listItem !is TouchBoundsItem || listItem.getItemInfo() != target) return@forEachIndexed
            listItem.refreshChecked()
            adapter.notifyItemChanged(index, 1)
        }
    }

    /** The settings closed: the home rows follow what they changed. */
    fun onSettingsClosed() = notifyAllItemsChanged()

    /** The popup opened over the list: its rows are bound again. */
    fun refresh() = notifyAllItemsChanged()

    fun refreshSorting() = notifyAllItemsChanged()

    fun flush() = notifyAllItemsChanged()

    val homeScreen get() = fabState
    val currentPage get() = currentScreen.item

    /** Back to the home page, as it stands now. */
    fun reload() = openFabState()

    /** The app list's search bar shown as a toolbar, or back as a button. */
    fun reloadToolbar() = fabController.toggleSearchBar()

    /** The home activity in front. */
    fun getHomeActivity() = launcher.activityTracker.mapNotNull { it.get() as? dralalio.launcher.ui.HomeActivity }.last()

    /** The home widget, when one is set. */
    fun widgetModel() = launcher.shareModel.favoritesFeed

    fun notifyAllItemsChanged() {
        // The count comes from the current screen's items, not from adapter.itemCount.
        adapter.notifyItemRangeChanged(0, currentScreen.items.size)
    }

    fun addView(view: View) {
        currentScreen.onFocus(view)
    }

    fun openFabState(): Boolean = setScreen(fabState)

    fun openFavoritesEditor() = setScreen(AddFavoritesCard(launcher, null))

    /** Opens the settings at [key]. */
    fun openSetting(key: String) {
        val intent = android.content.Intent(launcher.context, dralalio.launcher.settings.SettingsActivity::class.java)
            .putExtra("key", key).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        launcher.context.startActivity(intent)
    }

    fun setScreenDefault(screen: AbstractLauncherItem): Boolean = setScreen(screen)

    /** A preview row was picked: back to the default screen. */
    fun onClick() = openDefaultScreen()

    companion object {
        // Forwards to the instance method, so it follows the same rules as setScreen without
        // force.
        fun setScreenDefault(manager: ProfileStore, screen: AbstractLauncherItem) = manager.setScreenDefault(screen)
    }

    /** The home list scrolls to the row at [position]. */
    fun scrollTo(position: Int) {
        // Only activities that are HomeActivity and have a scrollbarModel scroll. Any other
        // reference is skipped.
        launcher.activityEventHub.notifyActivities { ref ->
            (ref.get() as? dralalio.launcher.ui.HomeActivity)?.scrollbarModel?.scrollToPosition(position)
        }
    }

    /** No page change is under way. */
    fun isIdle(): Boolean = !inTransition

    fun isBusy(): Boolean = inTransition

    /** A double tap on the scrollbar locks the screen. */
    fun onScrollbarTap() {
        launcher.lockScreen.tryLock()
    }

    /** The floating button's tap, long press and upward fling go to the screen shown. */
    fun onTapAt(view: View) = currentScreen.onFocus(view)

    fun onLongPressAt(view: View) = currentScreen.onMenuClick(view)

    fun onFlingAllowed(view: View): Boolean = currentScreen.onLongClick(view)

    /** Requests to close the home activity (the launcher restarting). */
    val closeEvents = SingleLiveEvent<CloseEvent>()

    /**
     * Exposes closeEvents as plain LiveData, so subscribers cannot post to it.
     */
    fun subscribe(): LiveData<CloseEvent> = closeEvents

    /**
     * force skips the skipRefresh and same-page checks but still fails during a swap in progress.
     */
    fun forceNavigator(): Boolean = setScreen(fabState, force = true)
    fun openDefaultScreen(): Boolean = setScreen(AddFavoritesCard(launcher, null))
    fun isSameScreen(screen: AbstractLauncherItem): Boolean = currentScreen == screen
    /**
     * Binds only the first row that is not an AppListAdapter, then returns. If that row has no
     * holder, nothing is bound and later rows are not tried.
     */
    fun bindFirstNonAppItem(gridHelper: HomeGridController) {
        adapter.items.forEachIndexed { index, listItem ->
            if (listItem is AppListAdapter) return@forEachIndexed
            val holder = gridHelper.findViewHolder(index)
            if (holder != null) {
                listItem.bindHolder(holder)
            }
            return
        }
    }

    /**
     * Rebinds every row between the two positions, both ends included. A move from 5 to 2 gives
     * start 2 and count 4, which covers rows 2 to 5.
     */
    fun onItemMoved(currentPosition: Int, targetPosition: Int) {
        adapter.notifyItemMoved(currentPosition, targetPosition)
        val start = minOf(currentPosition, targetPosition)
        adapter.notifyItemRangeChanged(start, maxOf(currentPosition, targetPosition) - start + 1)
    }

    /** The row at [position] was put in place of the one there (a screen's replaceMatchingItems). */
    fun onItemInserted(position: Int) {
        adapter.notifyItemChanged(position)
    }

    fun onItemRangeChanged(start: Int, count: Int) {
        adapter.notifyItemRangeChanged(start, count)
    }

    /**
     * Marks one row inserted at position, then rebinds count rows starting there.
     */
    fun onItemInsertedWithRange(position: Int, count: Int) {
        adapter.notifyItemInserted(position)
        adapter.notifyItemRangeChanged(position, count)
    }

    fun canBeRemoved(): Boolean = currentScreen.canBeRemoved()

    fun getLayoutManager(): androidx.recyclerview.widget.RecyclerView.LayoutManager = layoutManager

    fun getAdapter(): ItemAdapter = adapter

    private val taskerEvents by lazy { TaskerEvents(launcher) }

    fun getEventBus() = taskerEvents

    fun getListeners() = taskerEvents

    /** A row view was attached to the list. */
    fun onAdapterAttached() = Unit

    fun onViewDetached(view: View) {
        currentScreen.onClick(view)
    }

    fun openFabScreen(): Boolean {
        return setScreen(fabController)
    }

    fun openDefaultScreenWithAnimation(): Boolean {
        return setScreen(SearchScreen(launcher, fabState))
    }

    /**
     * True only for a TouchBoundsItem whose handle is visible. Any other entry cannot be moved.
     */
    fun isTouchBoundsChecked(item: BlacklistEntry): Boolean {
        return item is TouchBoundsItem && item.isHandleVisible
    }

    fun openSettings() {
        BlacklistCategory.hideAppsWithPrompt(launcher)
    }

    /**
     * Unlike notifyAllItemsChanged, this covers the adapter's own item count.
     */
    fun notifyRangeChangedAll() {
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
    }
}
