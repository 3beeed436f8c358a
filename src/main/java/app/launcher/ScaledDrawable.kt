/*
 * Draws an inner drawable centered over this drawable's own base, as a square scaled to a fraction
 * of the bounds width. The minimum and intrinsic sizes come from the inner drawable.
 */
package app.launcher

import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

class ScaledDrawable : FixedIconDrawable {
    private val drawable: Drawable
    private val scale: Float

    constructor(context: Context, drawable: Drawable, color: Int = 0, size: Int = ContextCompat.getColor(
        context, 2131099763), scale: Float = 6.0f / 11.0f) : super(context, size) {
        this.drawable = drawable
        this.scale = scale
        // A color of 0 leaves the inner drawable untinted.
        if (color != 0) {
            drawable.setTint(color)
        }
        // Copies this drawable's visibility, state and level so the inner drawable starts in sync
        // with it.
        drawable.setVisible(isVisible, true)
        drawable.setState(state)
        drawable.setLevel(level)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawable.draw(canvas)
    }

    override fun getMinimumHeight() = drawable.minimumHeight
    override fun getMinimumWidth() = drawable.minimumWidth
    override fun getIntrinsicHeight() = drawable.intrinsicHeight
    override fun getIntrinsicWidth() = drawable.intrinsicWidth

    override fun updateBounds(bounds: Rect) {
        super.updateBounds(bounds)
        // Half the side of the inner square: a width of 110 with scale 6/11 gives 30, so the box
        // is 60×60 and centered. Height is ignored, which keeps the box square.
        val width = bounds.width() * (scale / 2.0f)

        drawable.bounds = Rect((this.centerX - width).toInt(), (this.centerY - width).toInt(), (this.centerX + width).toInt(), (this.centerY + width).toInt())
    }

    companion object
}
