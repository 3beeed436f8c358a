/*
 * Draws a fast-scroll index of section labels and icons along one side of the view and turns
 * touches on it into section selection. Touches go through onTouchEvent, which starts a drag and
 * then calls updateHandlePosition, animateScrollOffset, getSectionIndex and updateHandleLayout.
 * Section changes reach the presenter through postScrollUpdate and scrollUpdateRunnable, at most
 * one update per delay. refreshLayout reads metrics from the favorites layout, updateLabelLayout
 * turns them into trackRect, and onDraw reads that geometry with handleOffset and the animation
 * fractions to place each entry. fadeAnimator drives visibility and showAnimator drives the handle
 * pull during a drag.
 */
package dralalio.launcher.scrollbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtil
import app.launcher.FavoritesLayout
import app.launcher.HomeGridController

/**
 * Listens for favorites layout changes so the track geometry and the scroll-to offset stay in step
 * with the layout.
 */
class ScrollbarController(private val controller: LauncherComponent, internal val view: ScrollbarView, private val handle: ScrollbarHandle, private val recyclerView: RecyclerView, private val homeGridController: HomeGridController) :
        FavoritesLayout.LayoutListener {
    private val resources: Resources = controller.context.resources
    private val presenter = controller.scrollBar
    private val trackWidth = resources.getDimension(R.dimen.ab_value_040)
    private val trackHalfWidth = trackWidth / 2f
    private val leftEdgeThreshold = resources.getDimension(R.dimen.ab_value_064)
    private val edgeThreshold = resources.getDimension(R.dimen.ab_value_065)
    private val trackTopInset = resources.getDimension(R.dimen.ab_value_024)

    /**
     * A third of the double-tap slop; a second ACTION_DOWN must land this close to the previous
     * one, on both axes, to count as a tap on the same spot.
     */
    private val touchSlop = 0.33f * ViewConfiguration.get(view.context).scaledDoubleTapSlop
    private val handleInset = resources.getDimension(R.dimen.ab_value_008)
    private val handleWidth = resources.getDimension(R.dimen.ab_value_032)
    private val handleHalfWidth = handleWidth / 2f
    private val labelTextSize = resources.getDimensionPixelSize(R.dimen.ab_value_004).toFloat()

    /**
     * updateVisibility starts or reverses this animator, and onDraw keeps drawing for as long as
     * it runs, so a fade-out still renders.
     */
    private val fadeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = resources.getInteger(2131427349).toLong()
        addUpdateListener(FractionUpdateListener(this, this@ScrollbarController))
    }

    /**
     * Its start and end listeners toggle isShowing, which computeBounceOffset and onDraw read; the
     * end listener invalidates so one frame is drawn after isShowing drops.
     */
    private val showAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = resources.getInteger(2131427349).toLong()
        addUpdateListener(FractionResetUpdater(this, this@ScrollbarController))
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                isShowing = true
            }

            override fun onAnimationEnd(animation: Animator?) {
                isShowing = false
                view.invalidate()
            }
        })
    }
    /**
     * Bound to the looper of the constructing thread; the !! throws if that thread has no looper.
     */
    private val handler = Handler(Looper.myLooper()!!)

    // Keeps notifying the presenter while the selected section keeps changing, throttled to one update per delay.
    private val scrollUpdateRunnable = object : Runnable {
        override fun run() {
            // BLOCKED_SCROLL means the section changed again during the delay, so another update
            // is sent for the newest section. Example: A to B to C within 64 ms sends A, marks B
            // as blocked, then sends C when the runnable fires.
            if (scrollState == ScrollState.BLOCKED_SCROLL) {
                scrollState = ScrollState.SCROLLED
                postScrollUpdate()
            } else {
                scrollState = ScrollState.IDLE
            }
        }
    }

    /**
     * The configured paint is copied with Paint(it), and only the copy gets the typeface.
     */
    private val labelPaint = Paint().apply {
        color = view.textColorOnWallpaper
        isAntiAlias = true
        textSize = this@ScrollbarController.labelTextSize
    }.let { Paint(it) }.apply {
        typeface = controller.textEditor.fontSet.pickTypeface(false, true)
    }

    /**
     * Square box for icons, four thirds of the width of "M"; a 30 px "M" gives a 40 px box.
     */
    private val iconBoxSize = labelPaint.measureText("M") * 1.3333334f

    init {
        val textShadowColorOnWallpaper = view.textShadowColorOnWallpaper
        // The shadow layer is only added when the shadow colour has non-zero alpha.
        if (Color.alpha(textShadowColorOnWallpaper) > 0) {
            labelPaint.setShadowLayer(resources.getInteger(2131427353).toFloat(), 0f,
                    resources.getInteger(2131427352).toFloat(), textShadowColorOnWallpaper)
        }
    }

    private var sectionCount: Int = 0
    private var sectionProgress: Float = 0.toFloat()
    /**
     * Set from outside this class, going by its internal visibility; onDraw scales the horizontal
     * slide of the labels and icons by it.
     */
    internal var animatedValue: Float = 0.toFloat()
    /**
     * Blend weight used by animateScrollOffset and computeBounceOffset: at 0 the track sits at
     * targetOffset, at 1 it follows the finger.
     */
    internal var animationProgress: Float = 0.toFloat()
    private var forceVisible: Boolean = false
    private var viewHeight: Float = 0.toFloat()
    private var minScrollValue = 0f
    private var maxScrollValue: Float = 0.toFloat()
    private var touchAreaTop: Float = 0.toFloat()
    private var selectedIndex = -1
    private var touchAreaLeft: Float = 0.toFloat()
    private var touchAreaRight: Float = 0.toFloat()
    private var itemHeight: Float = 0.toFloat()
    private var scrollOffset: Float = 0.toFloat()
    private var targetOffset: Float = 0.toFloat()
    private var sectionTextOffset: Float = 0.toFloat()
    private var currentSectionText: String? = null
    private var sectionIcon: Drawable? = null
    private var iconOffsetX: Float = 0.toFloat()
    private var iconOffsetY: Float = 0.toFloat()
    private var handleX: Float = 0.toFloat()
    private var textY: Float = 0.toFloat()
    private var handleOffset: Float = 0.toFloat()
    private var sectionHeight: Float = 0.toFloat()
    private var trackLeft: Float = 0.toFloat()
    private var currentSection: ListItem? = null
    private var fadeFactor: Float = 0.toFloat()
    private var touchY: Float = 0.toFloat()
    private var selectedSection: SectionIndex.Section? = null
    private var sectionPosition: Int = 0
    /**
     * True when the drag began near the outer edge; the handle offset then stays fixed at
     * trackTopInset.
     */
    private var isReversed: Boolean = false
    private var lastTouchX: Float = 0.toFloat()
    private var trackRect: RectF = RectF()
    internal var isShowing: Boolean = false
    private var isDragging: Boolean = false
    private var sections = emptyList<SectionIndex.Section>()
    private var lastTapTime: Long = 0
    /**
     * Null until the first updateVisibility call, so that call always acts.
     */
    private var wasVisible: Boolean? = null
    /**
     * IDLE, SCROLLED and BLOCKED_SCROLL form the throttle state shared by onTouchEvent,
     * postScrollUpdate and scrollUpdateRunnable.
     */
    private var scrollState = ScrollState.IDLE
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()

    /**
     * Acts only when visibility changes. Showing while a fade is running reverses it so a fade-out
     * turns back, otherwise the fade starts; hiding always reverses the fade.
     */
    private fun updateVisibility() {
        val visible = (isDragging || forceVisible) && !sections.isEmpty()
        if (wasVisible == null || wasVisible != visible) {
            wasVisible = visible
            if (visible) {
                if (fadeAnimator.isRunning) {
                    fadeAnimator.reverse()
                } else {
                    fadeAnimator.start()
                }
            } else {
                fadeAnimator.reverse()
            }
        }
    }

    // Bell-shaped falloff around the touch position; wider when the handle is pulled further out.
    private fun computeBounceOffset(value: Float): Float {
        if (fadeFactor == 0f || !isShowing && !isDragging) {
            return 0f
        }
        var exp = Math.pow(2.0, -4 * value * value * (1 / fadeFactor).toDouble()).toFloat()
        if (ViewUtil.isRtl) {
            exp = -exp
        }
        return if (isShowing) exp * animationProgress else exp
    }

    private fun setSelectedSection(section: SectionIndex.Section?) {
        selectedSection = section
        handle.currentSection = section?.item
    }

    /**
     * The offset is the finger's distance from the track side (x under RTL, viewHeight − x
     * otherwise) plus trackTopInset, capped at limit and floored at 0. Example: viewHeight 1000, x
     * 800, inset 24 gives an offset of 224 and a fadeFactor of 0.224.
     */
    private fun updateHandlePosition() {
        val offset: Float
        val limit: Float
        if (isReversed) {
            offset = trackTopInset
            limit = offset
        } else {
            limit = viewHeight - trackHalfWidth - handleInset - handleWidth - handleInset
            offset = (if (ViewUtil.isRtl) lastTouchX else viewHeight - lastTouchX) + trackTopInset
        }
        handleOffset = offset.coerceAtMost(limit).coerceAtLeast(0.0f)
        fadeFactor = handleOffset / viewHeight
    }

    /** The labels take the wallpaper's light shade. */
    fun resolve(lightColor: Int, darkColor: Int) {
        labelPaint.color = lightColor
        view.invalidate()
    }

    fun scrollToPosition(position: Int) {
        recyclerView.scrollToPosition(position)
    }

    fun invalidateRecycler() {
        recyclerView.invalidateItemDecorations()
    }

    fun onSizeChanged(width: Int, height: Int) {
        handle.setHandleColor(width, height)
    }

    fun scrollToStart() {
        recyclerView.layoutManager?.smoothScrollToPosition(recyclerView, null, 0)
    }

    /**
     * Above the track gives 0, below it gives the last index, and inside it the track splits into
     * equal bands. Example: top 100, height 260, 26 sections, so the bands are 10 px and y = 155
     * gives 5. Returns -1 only when the list is empty.
     */
    private fun getSectionIndex(touchY: Float): Int {
        var size = sections.size
        if (size == 0) {
            return -1
        }
        return when {
            touchY < trackRect.top -> 0
            touchY < trackRect.top + trackRect.height() -> ((touchY - trackRect.top) / (trackRect.height() / size)).toInt()
            else -> size - 1
        }
    }

    /**
     * Centres the handle vertically on the finger and pushes it outward from the track centre by
     * handleOffset plus the inset. In LTR handleWidth is also subtracted so that the handle's
     * right edge, not its left, sits at that distance.
     */
    private fun updateHandleLayout() {
        if (ViewUtil.isRtl) {
            handle.x = trackLeft + trackRect.width() / 2f + handleOffset + handleInset
        } else {
            handle.x = trackLeft + trackRect.width() / 2f - handleOffset - handleInset - handleWidth
        }
        handle.y = touchY - handleHalfWidth
        handle.invalidate()
    }

    /**
     * While dragging, the track only moves when the finger leaves it. Above the top, its top
     * follows the finger but not above minScrollValue. Below the bottom, its bottom follows the
     * finger but not past maxScrollValue. Either way the result is blended with targetOffset by
     * animationProgress. When not dragging, it blends back toward targetOffset.
     */
    internal fun animateScrollOffset(animate: Boolean) {
        if (isDragging) {
            if (touchY < scrollOffset) {
                scrollOffset = touchY.coerceAtLeast(minScrollValue).let { it -> it * animationProgress + targetOffset * (1f - animationProgress) }
                updateLabelLayout(animate)
            } else if (touchY > scrollOffset + itemHeight) {
                scrollOffset = touchY.coerceAtMost(maxScrollValue).let { it -> targetOffset * (1f - animationProgress) + (it - itemHeight) * animationProgress }
                updateLabelLayout(animate)
            }
        } else {
            scrollOffset = targetOffset * (1f - animationProgress) + scrollOffset * animationProgress
            updateLabelLayout(animate)
        }
    }

    /**
     * trackRect is trackWidth wide against the right side (the left under RTL) and spans
     * scrollOffset to scrollOffset + itemHeight. Each section gets an equal band, and the text and
     * icon offsets centre content within a band. With no sections the geometry keeps its old
     * values.
     */
    private fun updateLabelLayout(redraw: Boolean) {
        if (sections.isNotEmpty()) {
            trackRect = RectF(if (ViewUtil.isRtl) 0f else viewHeight - trackWidth, scrollOffset, if (ViewUtil.isRtl) trackWidth else viewHeight, scrollOffset + itemHeight)
            sectionHeight = trackRect.height() / sections.size
            sectionTextOffset = (sectionHeight - (labelPaint.descent() - labelPaint.ascent())) / 2.0f
            iconOffsetY = (sectionHeight - iconBoxSize) / 2f
            iconOffsetX = (trackWidth - iconBoxSize) / 2f
            trackLeft = trackRect.left
        }
        if (redraw) {
            view.invalidate()
        }
    }

    /**
     * scrollOffset snaps to targetOffset only when not dragging, so a relayout during a drag does
     * not make the track jump under the finger. The touch window excludes 36 scaled-density units
     * at each side.
     */
    private fun refreshLayout() {
        if (sections.isNotEmpty()) {
            val layout = controller.favoritesLayout
            minScrollValue = layout.cellSize.toFloat()
            maxScrollValue = layout.availableHeight.toFloat()
            touchAreaTop = (layout.screenHeight - layout.gestureBottomInset).toFloat()
            val inset = 36.0f * layout.scaledDensity
            touchAreaLeft = inset
            touchAreaRight = viewHeight - inset
            itemHeight = layout.computeScrollbarSectionOffset(sections.size).toFloat()
            targetOffset = layout.computeColumnX(minScrollValue.toInt(), maxScrollValue.toInt(), itemHeight.toInt()).toFloat()
            if (!isDragging) {
                scrollOffset = targetOffset
            }
            updateLabelLayout(true)
        } else {
            view.invalidate()
        }
    }

    /**
     * Only width is read; it becomes viewHeight, the horizontal extent that the track position,
     * the edge checks and fadeFactor are measured against.
     */
    fun setViewBounds(width: Int, top: Int, right: Int, bottom: Int) {
        viewHeight = width.toFloat()
        refreshLayout()
    }

    /**
     * A null selection ends the cycle in IDLE. The presenter hears about the section only while
     * dragging, but the runnable is posted either way so the state winds down.
     */
    private fun postScrollUpdate() {
        if (selectedSection == null) {
            scrollState = ScrollState.IDLE
            return
        }
        if (isDragging) {
            presenter.onItemBound(this, selectedSection!!)
        }
        handler.postDelayed(scrollUpdateRunnable, 64)
    }

    fun isNearLeftEdge(x: Float): Boolean = x <= leftEdgeThreshold

    fun isNearRightEdge(x: Float): Boolean = x >= viewHeight - edgeThreshold

    /**
     * Does nothing unless a drag is active. With animate, reversing showAnimator pulls the handle
     * back; without it, the offsets snap to rest at once.
     */
    fun endDrag(animate: Boolean) {
        if (!isDragging) {
            return
        }
        scrollState = ScrollState.IDLE
        if (animate) {
            showAnimator.reverse()
        } else {
            handleOffset = 0f
            fadeFactor = 0f
            scrollOffset = targetOffset
            updateLabelLayout(true)
        }
        selectedIndex = -1
        setSelectedSection(null)
        isDragging = false
        updateVisibility()
        // Runs after the current event; if a new drag has started in the meantime it does nothing.
        // The presenter receives selectedIndex, which is -1 by then.
        handler.post(object : Runnable {
            override fun run() {
                if (isDragging) {
                    return
                }
                homeGridController.setAnimationEnabled(true)
                presenter.handleScroll(this@ScrollbarController, false, selectedIndex)
            }
        })
    }

    /**
     * A second down within 300 ms and within touchSlop of the previous down, while the lock screen
     * is locked, goes to onScrollbarTap and is consumed. Returns true while a drag is active and
     * false otherwise, including for up and cancel.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (sections.isNotEmpty()) {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        val now = event.eventTime
                        if (now - lastTapTime <= 300 && Math.abs(event.x - downX) <= touchSlop &&
                                Math.abs(event.y - downY) <= touchSlop && controller.lockScreen.isLocked) {
                            controller.modelManager.onScrollbarTap()
                            return true
                        }
                        lastTapTime = now
                        downX = event.x
                        downY = event.y
                        // A drag starts only for downs above touchAreaTop or between touchAreaLeft
                        // and touchAreaRight; other downs are consumed without a drag.
                        if (event.y <= touchAreaTop || (event.x >= touchAreaLeft && event.x <= touchAreaRight)) {
                            isReversed = if (ViewUtil.isRtl) {
                                isNearRightEdge(event.x)
                            } else {
                                isNearLeftEdge(event.x)
                            }
                            isDragging = true
                            updateVisibility()
                            homeGridController.setAnimationEnabled(false)
                            presenter.handleScroll(this@ScrollbarController, true, selectedIndex)
                            touchY = event.y
                            // If a previous endDrag is still reversing showAnimator, reversing it
                            // again plays it forward from its current fraction instead of
                            // restarting.
                            if (!showAnimator.isRunning) {
                                showAnimator.start()
                            } else {
                                showAnimator.reverse()
                            }
                        } else {
                            return true
                        }
                    }
                    lastTouchX = event.x
                    touchY = event.y
                    if (isDragging) {
                        updateHandlePosition()
                        animateScrollOffset(true)
                        val index = getSectionIndex(touchY)
                        // The index is never -1 here because sections is non-empty, so
                        // sections[index] is in range. A change from IDLE sends an update right
                        // away, and a change while SCROLLED is deferred to the runnable.
                        if (selectedIndex != index) {
                            selectedIndex = index
                            setSelectedSection(sections[index])
                            if (scrollState == ScrollState.IDLE) {
                                scrollState = ScrollState.SCROLLED
                                postScrollUpdate()
                            } else if (scrollState == ScrollState.SCROLLED) {
                                scrollState = ScrollState.BLOCKED_SCROLL
                            }
                        }
                        updateHandleLayout()
                        return true
                    }
                    // Outside a drag the handle is still moved to follow the finger.
                    updateHandleLayout()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> endDrag(true)
        }
        return false
    }

    /**
     * Places the item sectionPosition pixels from the top, where sectionPosition is the favorites
     * height from onLayoutChanged; other layout managers are ignored.
     */
    fun scrollToSection(index: Int) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(index, sectionPosition)
    }

    /**
     * The geometry is computed before updateVisibility, so a fade-in has a track to draw.
     */
    fun setSections(sections: List<SectionIndex.Section>) {
        this.sections = sections
        refreshLayout()
        updateVisibility()
    }

    fun scrollToItem(item: SectionIndex.Section) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(item.index, sectionPosition)
    }

    /**
     * Draws while any visibility source is active. For entry i, sectionProgress (i+1)/count is
     * compared with the finger's fraction of the track, shifted by half a band, so entries near
     * the finger bulge outward by up to handleOffset. A label is centred in the track at
     * animatedValue 1 and starts just past the track at 0. Example: trackWidth 40, text width 10
     * gives x = trackLeft + 15 at 1.
     */
    fun onDraw(canvas: Canvas) {
        if (isDragging || forceVisible || isShowing || fadeAnimator.isRunning) {
            sectionCount = sections.size
            if (sectionCount != 0) {
                (0 until sectionCount).forEach { i ->
                    sectionProgress = (i + 1) / sectionCount.toFloat()
                    currentSection = sections[i].item
                    if (currentSection is AlphabetSection) {
                        val text = (currentSection as AlphabetSection).label
                        currentSectionText = text
                        val leadingOffset = ((trackWidth - labelPaint.measureText(text)) / 2.0f - trackWidth) * animatedValue
                        handleX = trackLeft + (trackWidth + leadingOffset) - (computeBounceOffset(sectionProgress - (touchY - trackRect.top + sectionHeight / 2.0f) / trackRect.height()) * handleOffset)
                        // The baseline is the band top plus the centring offset, minus ascent,
                        // which is negative.
                        textY = (trackRect.top + (sectionHeight * i)) + sectionTextOffset - labelPaint.ascent()
                        canvas.drawText(text, handleX, textY, labelPaint)
                    } else if (currentSection is IconItem) {
                        sectionIcon = (currentSection as IconItem).getTintedIconForWallpaper(view.context, view.isOnWallpaperDark)
                        val icon = sectionIcon!!
                        handleX = trackLeft + (trackWidth + ((iconOffsetX - trackWidth) * animatedValue)) - (computeBounceOffset(sectionProgress - (touchY - trackRect.top + sectionHeight / 2.0f) / trackRect.height()) * handleOffset)
                        textY = trackRect.top + (sectionHeight * i) + iconOffsetY
                        icon.setBounds(handleX.toInt(), textY.toInt(), (handleX + iconBoxSize).toInt(), (textY + iconBoxSize).toInt())
                        sectionIcon!!.draw(canvas)
                    } else {
                        // Any item kind other than a label or an icon throws, naming the kind.
                        throw SwitchCaseException(currentSection!!.kind.name)
                    }
                }
            }
        }
    }

    /**
     * favoritesHeight becomes the offset used by scrollToSection and scrollToItem.
     */
    override fun onLayoutChanged(layout: FavoritesLayout) {
        sectionPosition = layout.favoritesHeight
        refreshLayout()
    }

    /**
     * Reacts only when the value changes: visibility is re-evaluated and the view redrawn.
     */
    fun setRecyclerScrolling(scrolling: Boolean) {
        if (forceVisible != scrolling) {
            forceVisible = scrolling
            updateVisibility()
            view.invalidate()
        }
    }

    companion object
}
