package app.launcher

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

/** Colours taken from icons and adjusted so that text and badges stay readable. */
object ColorExtractor {

    /** The colour that covers most of [bitmap]'s opaque pixels (on a 4-bit-per-channel grid). */
    fun extractDominantColor(bitmap: Bitmap): Int {
        val small = Bitmap.createScaledBitmap(bitmap, 24, 24, true)
        val counts = HashMap<Int, Int>()
        for (x in 0 until small.width) for (y in 0 until small.height) {
            val pixel = small.getPixel(x, y)
            if (Color.alpha(pixel) < 128) continue
            val bucket = (pixel shr 4 and 0x0f0f0f) * 0x11 or (0xff shl 24)
            counts[bucket] = (counts[bucket] ?: 0) + 1
        }
        return counts.maxByOrNull { it.value }?.key ?: Color.TRANSPARENT
    }

    fun withAlpha(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)

    fun withAlphaFraction(color: Int, fraction: Float): Int = withAlpha(color, (fraction * 255).roundToInt())

    /**
     * [color] made darker ([darken]) or lighter step by step until its contrast against the opaque
     * [background] reaches [minRatio].
     */
    fun ensureContrast(color: Int, background: Int, darken: Boolean, minRatio: Double): Int {
        val opaque = ColorUtils.setAlphaComponent(color, 255)
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(opaque, hsl)
        var result = opaque
        while (ColorUtils.calculateContrast(result, background) < minRatio) {
            hsl[2] = if (darken) hsl[2] - 0.05f else hsl[2] + 0.05f
            if (hsl[2] !in 0f..1f) return if (darken) Color.BLACK else Color.WHITE
            result = ColorUtils.HSLToColor(hsl)
        }
        return result
    }
}
