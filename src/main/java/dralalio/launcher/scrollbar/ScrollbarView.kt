package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.core.LauncherApplication

/**
 * The frame of the home list: the rubber-band overscroll of [RubberBandLayout], with the alphabet
 * scrollbar drawn over the list and given the touches that it takes.
 */
class ScrollbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RubberBandLayout(context, attrs) {
    private var scrollbar: ScrollbarController? = null

    /** Off while the list is being dragged for reordering. */
    var isScrollbarEnabled = true

    val textColorOnWallpaper: Int = Color.WHITE
    val textShadowColorOnWallpaper: Int = Color.argb(0x66, 0, 0, 0)

    val isOnWallpaperDark: Boolean
        get() = LauncherApplication.getComponent(context).wallpaperManager.isWallpaperDarkBackground

    init {
        setWillNotDraw(false)
    }

    fun setScrollbar(controller: ScrollbarController) {
        scrollbar = controller
        updateScrollbarBounds()
    }

    /** The heights of the status and navigation bars that the scrollbar keeps clear of. */
    fun setBarHeights(top: Int, bottom: Int) {
        setPadding(paddingLeft, top, paddingRight, bottom)
        updateScrollbarBounds()
        invalidate()
    }

    /** The list starts scrolling again from rest. */
    fun startRecyclerScroll() {
        resetOverscroll()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateScrollbarBounds()
        scrollbar?.onSizeChanged(w, h)
    }

    /** The scrollbar runs over the view's height less the bars' heights (its padding). */
    private fun updateScrollbarBounds() {
        scrollbar?.setViewBounds(width, paddingTop, width, height - paddingBottom)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (isScrollbarEnabled) scrollbar?.onDraw(canvas)
    }

    /** Each touch goes to the scrollbar once; what it does not take goes on to the list. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        (isScrollbarEnabled && scrollbar?.onTouchEvent(ev) == true) || super.dispatchTouchEvent(ev)
}
