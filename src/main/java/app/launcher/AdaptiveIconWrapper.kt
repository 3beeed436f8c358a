package app.launcher

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import dralalio.launcher.icon.AdaptiveIconManager

/**
 * The two layers of an adaptive icon drawn inside the launcher's icon shape. As the platform does,
 * each layer is drawn at 150 % of the bounds (the outer part is the margin that the mask cuts away).
 */
class AdaptiveIconWrapper(private val background: Drawable?, private val foreground: Drawable?) : Drawable() {
    private val mask = Path()
    private val matrix = Matrix()

    override fun onBoundsChange(bounds: Rect) {
        // The shape path is defined in a 100x100 box
        matrix.setScale(bounds.width() / 100f, bounds.height() / 100f)
        matrix.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
        AdaptiveIconManager.currentShapePath().transform(matrix, mask)
        val insetX = bounds.width() / 4
        val insetY = bounds.height() / 4
        val layerBounds = Rect(bounds.left - insetX, bounds.top - insetY, bounds.right + insetX, bounds.bottom + insetY)
        background?.bounds = layerBounds
        foreground?.bounds = layerBounds
    }

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipPath(mask)
        background?.draw(canvas)
        foreground?.draw(canvas)
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        background?.alpha = alpha
        foreground?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        background?.colorFilter = colorFilter
        foreground?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
