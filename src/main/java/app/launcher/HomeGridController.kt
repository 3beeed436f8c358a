/*
 * Sets up and drives the launcher's home RecyclerView: adapter, drag-and-drop touch helper, swipe
 * gestures, item animator, scrollbar and overscroll handling. The controller switches between a
 * grid layout manager and a list or tablet layout manager, and it recomputes padding on every
 * switch. Padding depends on the mode, the vertical insets stored by setVerticalPadding and, in
 * grid mode, the search container's bottom edge. release detaches the adapter and touch helper
 * when the view goes away.
 */
package app.launcher

import android.annotation.SuppressLint
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.HomeIconPackGridLayoutManager
import dralalio.launcher.ui.HomeListLayoutManager
import dralalio.launcher.ui.HomeSearchController
import dralalio.launcher.ui.HomeTabletGridLayoutManager
import dralalio.launcher.ui.OverscrollHelper
import dralalio.launcher.util.HomeSwipeTouchListener

@SuppressLint("ClickableViewAccessibility")
class HomeGridController(
    private val host: LauncherComponent,
    private val recyclerView: RecyclerView,
    private val scrollbarView: ScrollbarView,
    scrollBar: ScrollbarHandle,
    private val homeSearchController: HomeSearchController
) {
    private val itemAnimator: HomeItemAnimator
    private val gestureListener: HomeSwipeTouchListener
    /**
     * Drag-and-drop helper built from the model manager's touch callback; it is also used to start
     * drags.
     */
    private val adapter: ItemTouchHelper

    val scrollbar: ScrollbarController
    val layoutState: OverscrollHelper

    /**
     * Vertical insets are kept here so that updatePadding can reapply them after each mode change.
     */
    private var topPadding = 0
    private var bottomPadding = 0
    private var gridMode = false

    /**
     * The order matters: itemAnimator and layoutState must exist before setAnimationEnabled and
     * setGridMode use them below.
     */
    init {
        itemAnimator = HomeItemAnimator(host.context)
        gestureListener = HomeSwipeTouchListener(
            host.context,
            host.activityEventHub,
            scrollbarView,
            host.modelManager,
            host.preferences
        )
        layoutState = OverscrollHelper(scrollbarView)

        scrollBar.scrollManager = host.scrollBar
        scrollbar = ScrollbarController(host, scrollbarView, scrollBar, recyclerView, this)

        recyclerView.adapter = host.modelManager.getAdapter()
        adapter = ItemTouchHelper(host.modelManager.touchCallback)
        adapter.attachToRecyclerView(recyclerView)

        // Pool limits per item view type
        recyclerView.recycledViewPool.apply {
            setMaxRecycledViews(0, 40)
            setMaxRecycledViews(10, 40)
            setMaxRecycledViews(2, 1)
            setMaxRecycledViews(18, 1)
            setMaxRecycledViews(6, 1)
            setMaxRecycledViews(14, 1)
        }

        recyclerView.apply {
            // Lets RecyclerView skip a full relayout when adapter contents change.
            setHasFixedSize(true)
            setOnTouchListener(gestureListener)
            setAnimationEnabled(true)
            edgeEffectFactory = scrollbarView.createEdgeEffectFactory()
        }

        scrollbarView.setScrollbar(scrollbar)
        // Starts in list mode, which installs the initial layout manager and padding.
        setGridMode(false)
        layoutState.setOverscrollListener(gestureListener)
    }

    private fun updatePadding() {
        val resources = host.context.resources
        // Grid mode ignores topPadding and places content under the search bar: for example, with
        // a container bottom of 120px and a margin of 16px, the top padding is 136px.
        if (gridMode) {
            val padding =
                if (gridMode) resources.getDimensionPixelOffset(R.dimen.grid_view_padding) else 0
            val searchContainer = homeSearchController.searchContainer
            val paddingTop = searchContainer.bottom + resources.getDimensionPixelOffset(R.dimen.margin_normal)
            recyclerView.setPadding(padding, paddingTop, padding, bottomPadding)
            return
        }

        // List mode uses the stored insets for top and bottom, with dimension resources for the
        // sides.
        recyclerView.setPadding(
            resources.getDimensionPixelOffset(R.dimen.margin_tiny),
            topPadding,
            resources.getDimensionPixelOffset(2131165621),
            bottomPadding
        )
    }

    /**
     * Hands the holder to the ItemTouchHelper to begin a manual drag; any exception is logged
     * rather than propagated.
     */
    fun registerObserver(holder: RecyclerView.ViewHolder) {
        try {
            adapter.startDrag(holder)
        } catch (th: Exception) {
            ErrorReporter.logException(th)
        }
    }

    fun setVerticalPadding(top: Int, bottom: Int) {
        topPadding = top
        bottomPadding = bottom
        updatePadding()
    }

    fun setAnimationEnabled(enabled: Boolean) {
        recyclerView.itemAnimator = if (enabled) itemAnimator else null
    }

    fun findViewHolder(position: Int): ItemAdapter.BaseViewHolder? =
        recyclerView.findViewHolderForAdapterPosition(position) as? ItemAdapter.BaseViewHolder

    fun findItemView(info: ComponentKey?): View? {
        // Only linear-style layout managers can report visible positions, so any other manager
        // yields null.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return null
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == -1) return null

        val last = layoutManager.findLastVisibleItemPosition()
        val items = host.modelManager.getAdapter().items

        // Scans only the visible range, from first to last inclusive, and never past the end of
        // the adapter's item list.
        if (first <= last) {
            for (position in first until items.size) {
                val item = items[position]
                if (item is AppRow) {
                    val entry = item.entry
                    // The first visible app row whose component key matches ends the search, even
                    // if its holder is not an icon holder.
                    if (entry is AppItem && entry.appInfo == info) {
                        val holder = recyclerView.findViewHolderForAdapterPosition(position)
                        if (holder is BaseIconPreference) {
                            return holder.view
                        }
                        return null
                    }
                }

                // The loop bound is items.size, so this break is what stops the scan at the last
                // visible position.
                if (position == last) break
            }
        }

        return null
    }

    fun setGridMode(value: Boolean) {
        gridMode = value
        val context = host.context

        if (value) {
            val recyclerView = recyclerView
            // The grid layout manager is created right away only once the view has a settled
            // layout; otherwise creation waits for the next layout pass.
            if (ViewCompat.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested) {
                recyclerView.layoutManager = HomeIconPackGridLayoutManager(
                    context,
                    layoutState,
                    recyclerView
                )
            } else {
                // Defer the grid layout manager until the next layout pass
                recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first, so it installs the layout manager
                        // only once.
                        view.removeOnLayoutChangeListener(this)
                        recyclerView.layoutManager =
                            HomeIconPackGridLayoutManager(context, layoutState, recyclerView)
                    }
                })
            }
        } else {
            // When the mode is off, the tablet feature flag decides between the tablet grid
            // manager and the plain list manager.
            recyclerView.layoutManager =
                if (FeatureFlags.tablet.isEnabled) HomeTabletGridLayoutManager(
                    context,
                    layoutState,
                    host.modelManager.getAdapter()
                )
                else HomeListLayoutManager(host.context, layoutState)
        }
        // The custom scrollbar is active only outside grid mode.
        scrollbarView.isScrollbarEnabled = !value
        updatePadding()
    }

    fun scrollToTop() = recyclerView.scrollToPosition(0)

    fun setDisallowIntercept(disallow: Boolean) {
        recyclerView.requestDisallowInterceptTouchEvent(disallow)
    }

    fun endAnimations() = itemAnimator.endAnimations()

    /**
     * Clearing the adapter and detaching the touch helper drops the view's links to the model
     * manager.
     */
    fun release() {
        recyclerView.adapter = null
        adapter.attachToRecyclerView(null)
    }

    companion object
}
