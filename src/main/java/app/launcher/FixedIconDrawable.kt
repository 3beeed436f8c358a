/*
 * Fills the current adaptive icon shape in one color at the drawable's bounds. Each bounds change
 * flows through updateBounds, which stores the center and rebuilds the drawn path, and draw only
 * fills that prepared path.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import dralalio.launcher.icon.AdaptiveIconManager

open class FixedIconDrawable(context: Context, private val color: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).also { it.color = color }
    private val sourcePath = Path(AdaptiveIconManager.currentShapePath())
    private var scaledPath = Path(sourcePath)
    protected var centerX: Float = 0f
        private set
    protected var centerY: Float = 0f
        private set
    private var matrix = Matrix()

    /**
     * An override that skips this call leaves the center and the drawn path at their previous
     * values.
     */
    protected open fun updateBounds(bounds: Rect) {
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        updatePath(bounds)
    }

    // The shape is defined in a 100x100 box: scale it to the bounds, then also offset it for drawing.
    private fun updatePath(bounds: Rect) {
        // Example: bounds (10, 20, 58, 68) scale by 0.48, so shape point (100, 100) becomes (48,
        // 48), then (58, 68) after the translate below.
        matrix.setScale(bounds.width() / 100f, bounds.height() / 100f)
        AdaptiveIconManager.currentShapePath().transform(matrix, scaledPath)
        matrix.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
        AdaptiveIconManager.currentShapePath().transform(matrix, sourcePath)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(sourcePath, paint)
    }

    override fun setAlpha(alpha: Int) {
        // Alpha cannot be changed, and getAlpha always reports fully opaque 255.
        throw UnsupportedOperationException()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        throw UnsupportedOperationException()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getAlpha(): Int {
        return 255
    }

    override fun onBoundsChange(newBounds: Rect?) {
        super.onBoundsChange(newBounds)
        // Null bounds leave the previous path unchanged.
        newBounds?.let { updateBounds(it) }
    }

}
