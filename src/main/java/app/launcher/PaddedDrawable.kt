/*
 * Wraps another drawable and draws it shrunk to a centred fraction of its own bounds, passing
 * alpha and the colour filter through to the wrapped one.
 */
package app.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/** [drawable] drawn at [scale] of the bounds, centred: a picture with a margin around it. */
class PaddedDrawable(private val drawable: Drawable, private val scale: Float) : Drawable() {
    override fun onBoundsChange(bounds: Rect) {
        // Each side takes half of the unused fraction: width 100 at scale 0.8 gives an inset of
        // 10, so the inner drawable spans 10 to 90; toInt truncates odd results.
        val insetX = (bounds.width() * (1 - scale) / 2).toInt()
        val insetY = (bounds.height() * (1 - scale) / 2).toInt()
        drawable.setBounds(bounds.left + insetX, bounds.top + insetY, bounds.right - insetX, bounds.bottom - insetY)
    }

    override fun draw(canvas: Canvas) = drawable.draw(canvas)

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    /**
     * Always translucent, since the margin around the scaled drawable is left undrawn.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * The wrapped drawable's size is reported unreduced by scale.
     */
    override fun getIntrinsicWidth(): Int = drawable.intrinsicWidth

    override fun getIntrinsicHeight(): Int = drawable.intrinsicHeight
}
