package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A frame that follows a vertical drag of its scrolling content with some resistance, and tells
 * its listeners that it was dismissed once the drag passes [dismissDistance]; a shorter drag
 * springs back.
 */
class ElasticDragDismissFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface DragListener {
        /** [elasticOffset] is the drag as a fraction of the dismiss distance. */
        fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float)

        fun onDismissed() = Unit
    }

    private val listeners = ArrayList<DragListener>()
    /**
     * 112 dp in pixels: 336 px at density 3.
     */
    private val dismissDistance = 112 * resources.displayMetrics.density
    private var totalDrag = 0f
    private var dismissEnabled = true

    fun addDragListener(listener: DragListener) {
        listeners.add(listener)
    }

    fun removeDragListener(listener: DragListener) {
        listeners.remove(listener)
    }

    fun setDismissEnabled(enabled: Boolean) {
        dismissEnabled = enabled
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int): Boolean =
        dismissEnabled && axes and View.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // Give back the drag already made before the content scrolls again
        if (totalDrag > 0 && dy < 0 || totalDrag < 0 && dy > 0) {
            // Give back no more than the drag holds: with totalDrag 30 and dy -50, 30 goes back
            // and the content scrolls the other 20.
            val give = if (abs(dy) > abs(totalDrag)) -totalDrag else dy.toFloat()
            dragBy(give)
            consumed[1] = give.toInt()
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        dragBy(dyUnconsumed.toFloat())
    }

    override fun onStopNestedScroll(child: View) {
        if (abs(totalDrag) >= dismissDistance) {
            // A copy, so a listener may remove itself while it is being told.
            listeners.toList().forEach { it.onDismissed() }
        } else {
            animate().translationY(0f).setDuration(200L).start()
            // Reset before the dispatch so listeners see a zero drag.
            totalDrag = 0f
            dispatchDrag()
        }
    }

    private fun dragBy(scroll: Float) {
        if (scroll == 0f) return
        totalDrag += scroll
        // Half the drag and opposite in sign: 100 px of drag moves the frame 50 px.
        translationY = -totalDrag / 2
        dispatchDrag()
    }

    private fun dispatchDrag() {
        // Only this fraction is capped at 1; the raw offsets go on past the dismiss distance.
        val fraction = (abs(totalDrag) / dismissDistance).coerceAtMost(1f)
        listeners.forEach { it.onDrag(fraction, translationY, totalDrag / dismissDistance, totalDrag) }
    }
}
