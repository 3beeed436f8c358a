/*
 * Draws a bitmap over a two-layer soft shadow. The bitmap's alpha is blurred and drawn faintly in
 * place, then again more strongly and shifted down. The original is drawn on top at full opacity.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint

class ShadowRenderer(private val radius: Int) {
    companion object {
        const val MULTIPLIER = 0.010416667f

        const val TOP_ALPHA = 30
        const val BOTTOM_ALPHA = 61
    }

    /**
     * The blur grows with the size: a radius of 96 gives 96 × 0.010416667 ≈ 1 pixel.
     */
    private val blurFilter = BlurMaskFilter(MULTIPLIER * radius, BlurMaskFilter.Blur.NORMAL)
    private val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Synchronized because both shared paints are changed on every call.
     */
    @Synchronized fun drawShadow(src: Bitmap, canvas: Canvas) {
        drawBlurredShadow(src, blurFilter, TOP_ALPHA, BOTTOM_ALPHA, canvas)
    }

    @Synchronized fun drawBlurredShadow(
        src: Bitmap,
        blurFilter: BlurMaskFilter,
        topAlpha: Int,
        bottomAlpha: Int,
        canvas: Canvas
    ) {
        val offset = IntArray(2)
        blurPaint.maskFilter = blurFilter
        // The blur makes the shadow larger than src, so extractAlpha writes the shadow's position
        // relative to src into offset.
        val shadow = src.extractAlpha(blurPaint, offset)
        bitmapPaint.alpha = topAlpha
        canvas.drawBitmap(shadow, offset[0].toFloat(), offset[1].toFloat(), bitmapPaint)
        // Second shadow pass, shifted down in proportion to the size
        bitmapPaint.alpha = bottomAlpha
        // A radius of 96 shifts this pass down by 2 pixels.
        canvas.drawBitmap(
            shadow, offset[0].toFloat(), offset[1].toFloat() + radius * 0.020833334f,
            bitmapPaint
        )
        bitmapPaint.alpha = 255
        canvas.drawBitmap(src, 0f, 0f, bitmapPaint)
    }
}
