/*
 * MotionLayout that passes vertical nested overscroll to an assigned RubberBandLayout and springs
 * it back when the nested scroll ends; with none assigned it behaves as its parent.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.launcher.NestedMotionLayout

class MotionLayoutRubberBandChild @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedMotionLayout(context, attrs, defStyleAttr) {
    var rubberBandLayout: RubberBandLayout? = null

    override fun onStopNestedScroll(target: View, type: Int) {
        super.onStopNestedScroll(target, type)

        // Zero velocity: the spring starts from the current offset, and nothing runs if the band
        // is already at rest.
        rubberBandLayout?.animateOverscroll(0f)
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        super.onNestedScroll(target,
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            type,
            consumed
        )

        // Only vertical leftover scroll moves the band; the horizontal remainder is ignored.
        if (dyUnconsumed != 0) {
            rubberBandLayout?.setOverscroll(dyUnconsumed)
        }
    }
}
