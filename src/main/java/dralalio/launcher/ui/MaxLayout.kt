/*
 * FrameLayout that caps its measured width and height at limits read in pixels from XML
 * attributes, where Int.MAX_VALUE means no cap; if capped measuring throws, it reports the error
 * and measures again with the parent's specs.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.launcher.ErrorReporter
import dralalio.launcher.R

class MaxLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {
    var maxWidth = Int.MAX_VALUE
    var maxHeight = Int.MAX_VALUE

    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.MaxLayout, 0, 0).apply {
                try {
                    maxWidth = getDimensionPixelSize(R.styleable.MaxLayout_maxWidth, maxWidth)
                    maxHeight = getDimensionPixelSize(R.styleable.MaxLayout_maxHeight, maxHeight)
                } finally {
                    // Recycled in finally so the TypedArray is released even if reading a
                    // dimension fails.
                    recycle()
                }
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            // A spec within the limit passes as is; a larger one becomes AT_MOST the limit, e.g.
            // EXACTLY 1200 with maxWidth 800 becomes AT_MOST 800, so the layout may end narrower.
            super.onMeasure(
                widthMeasureSpec.takeIf { WRSpec -> MeasureSpec.getSize(WRSpec) <= maxWidth }
                    ?: MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                heightMeasureSpec.takeIf { HRSpec -> MeasureSpec.getSize(HRSpec) <= maxHeight }
                    ?: MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            )
            return
        } catch (e: Exception) {
            ErrorReporter.recordException(RuntimeException("MaxHeightException"))
        }
        // fallback
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
