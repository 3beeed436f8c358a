/*
 * Draws one bitmap through a single shared paint; the enabled switch and setColorFilter both write
 * that paint's colour filter, so whichever runs last decides the tint.
 */
package app.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** An icon drawn from its bitmap to the bounds; the icon of an app that can't start ([isEnabled] off) is grey. */
class BitmapIconDrawable(val bitmap: Bitmap) : Drawable() {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    var isEnabled = true
        set(value) {
            field = value
            // Saturation 0 turns every pixel grey; setting true clears the filter, which also
            // drops any filter passed to setColorFilter.
            paint.colorFilter = if (value) null else ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
            invalidateSelf()
        }

    /**
     * A null source rect stretches the whole bitmap to the bounds without keeping its aspect
     * ratio.
     */
    override fun draw(canvas: Canvas) = canvas.drawBitmap(bitmap, null, bounds, paint)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun getAlpha(): Int = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * The bitmap's pixel size is the size a view uses when it sets none.
     */
    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height
}
