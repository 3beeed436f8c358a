package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * How much a legacy icon is to be scaled to fill an icon shape of [size] pixels: the inverse of the
 * share of the icon's box that its opaque pixels span, from 1 up to 1.3.
 */
class IconScaleCalculator private constructor(private val size: Int) {
    private val bitmap: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    private val pixels = IntArray(size * size)

    @Synchronized
    fun getScale(icon: Drawable): Float {
        bitmap.eraseColor(Color.TRANSPARENT)
        icon.setBounds(0, 0, size, size)
        icon.draw(canvas)
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size)
        var left = size
        var top = size
        var right = -1
        var bottom = -1
        for (y in 0 until size) for (x in 0 until size) {
            if (Color.alpha(pixels[y * size + x]) > 40) {
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        if (right < left) return 1f
        val span = max(right - left + 1, bottom - top + 1).toFloat() / size
        return (1f / span).coerceIn(1f, MAX_SCALE)
    }

    companion object {
        private const val MAX_SCALE = 1.3f

        fun create(size: Int) = IconScaleCalculator(size)
    }
}
