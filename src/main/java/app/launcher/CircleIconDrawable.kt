/*
 * Shows an icon drawable, tinted with textColor, centered on the base circle drawn in
 * textBackgroundColor. The init block pushes the tint, visibility, state and level onto the icon,
 * and then invalidates. After the base class computes the center, updateCircle gives the icon a
 * square around that center. draw paints the circle and then the icon. Intrinsic and minimum sizes
 * are taken from the icon, not from the circle.
 */
package app.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

internal class CircleIconDrawable(
    context: Context,
    private val bitmapDrawable: Drawable,
    @ColorInt
    textColor: Int,
    @ColorInt
    textBackgroundColor: Int
) : BaseWidget(context, textBackgroundColor) {

    init {
        // the icon follows this drawable's visibility, state and level
        bitmapDrawable.apply {
            setTint(textColor)
            setVisible(this@CircleIconDrawable.isVisible, true)
            setState(this@CircleIconDrawable.state)
            level = this@CircleIconDrawable.level
        }

        invalidateSelf()
    }

    override fun updateCircle(bounds: Rect) {
        super.updateCircle(bounds)

        val width = bounds.width()

        // For bounds 120 wide at the origin, halfIconSize is about 32.7 around center 60, so the
        // icon gets bounds (27, 27, 92, 92) after truncation, inside the circle of radius 55.
        val halfIconSize = width * HALF_ICON_RATIO

        bitmapDrawable.setBounds(
            (centerX - halfIconSize).toInt(), (centerY - halfIconSize).toInt(),
            (centerX + halfIconSize).toInt(), (centerY + halfIconSize).toInt()
        )

    }

    override fun draw(canvas: Canvas) {
        // The circle is painted first so the icon lands on top of it.
        super.draw(canvas)

        bitmapDrawable.draw(canvas)
    }


    override fun getIntrinsicHeight(): Int = bitmapDrawable.intrinsicHeight
    override fun getIntrinsicWidth(): Int = bitmapDrawable.intrinsicWidth

    override fun getMinimumHeight(): Int = bitmapDrawable.minimumHeight
    override fun getMinimumWidth(): Int = bitmapDrawable.minimumWidth

    companion object {
        private const val HALF_ICON_RATIO = 0.27272728f
    }

}
