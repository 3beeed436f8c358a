/*
 * Draws a filled, anti-aliased circle in one color, centered in the drawable's bounds, with a
 * diameter of circleRatio times the bounds width. Bounds changes reach updateCircle, which caches
 * the center and radius that draw then uses, so draw paints a zero-radius circle until bounds are
 * first set. Subclasses override circleRatio, updateCircle and draw to add their own content,
 * calling super so the cached values exist.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange

abstract class BaseWidget(context: Context, @field:ColorInt private val color: Int) : Drawable() {

    private val paint = Paint(
        Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
    ).apply {
        this.color = color
    }


    /**
     * getters for children drawn elements
     */

    @get:FloatRange(from = 0.0, to = 1.0, fromInclusive = false, toInclusive = true)
    open val circleRatio: Float
        get() = CIRCLE_RATIO

    protected var centerX: Float = 0.toFloat()
        private set
    protected var centerY: Float = 0.toFloat()
        private set
    private var radius: Float = 0.toFloat()

    protected open fun updateCircle(bounds: Rect) {
        val width = bounds.width()
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        // Only the width is used, so the height of non-square bounds is ignored; with width 120
        // and ratio 11/12 the radius is 55.
        radius = width * (circleRatio / 2.0f)
    }

    /**
     * here we define how children draw
     */


    override fun draw(canvas: Canvas) {
        // CIRCLE
        canvas.drawCircle(centerX, centerY, radius, paint)
    }


    /**
     * translate bounds to circle, drawable bounds should fit exactly into circle
     */

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)

        // A null bounds leaves the previously cached circle unchanged.
        bounds?.let { updateCircle(it) }
    }


    /**
     * we don't use complex paint for now so all on default vals
     */

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Alpha and color filters are unsupported: either setter throws, and getAlpha always reports
     * 255.
     */
    override fun setAlpha(alpha: Int) = throw UnsupportedOperationException()

    override fun setColorFilter(colorFilter: ColorFilter?) = throw UnsupportedOperationException()

    override fun getAlpha(): Int = 255

    companion object {
        private const val CIRCLE_RATIO = 11.0f / 12.0f
    }

}
