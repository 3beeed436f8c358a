/*
 * Paints a filled circle in the background colour and centres the upper-case letter on it, with
 * the text scaled to the bounds. Alpha and colour filter go to both paints together.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** A round badge with one letter: the picture of a contact or a sender that has none of its own. */
class LetterBadgeDrawable(context: Context, letter: Char, textColor: Int, background: Int) : Drawable() {
    private val text = letter.uppercaseChar().toString()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The smaller side sets the circle: bounds of 40×30 give radius 15, and the text size is
        // also 15.
        val radius = minOf(b.width(), b.height()) / 2f
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, backgroundPaint)
        textPaint.textSize = radius
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs' middle sits on the centre.
        canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        backgroundPaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        backgroundPaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
