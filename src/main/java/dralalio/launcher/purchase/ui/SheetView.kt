package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.launcher.SM8F5oeIs42OeUtkexDfvBNloOXv
import app.launcher.dimen
import app.launcher.hGDfY5Fc0kraZpxWwSuNsjyFxgFY4
import app.launcher.withStyledAttributes
import dralalio.launcher.R

class SheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val backgroundDrawable = hGDfY5Fc0kraZpxWwSuNsjyFxgFY4.SP3hLAzVhCeSyaKcR95gLdyuj(context)

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Can run from the superclass constructor, before the drawable is created.
        backgroundDrawable?.p29rGPBStxfaMw(elevation)
    }

    init {
        val sheetCornerRadius = resources.getDimension(R.dimen.sheet_corner_radius)
        val shapeAppearance = SM8F5oeIs42OeUtkexDfvBNloOXv.cYLXYiQGpgOitR0()
        shapeAppearance.OzkVPYGiRuB(0, sheetCornerRadius)
        shapeAppearance.hMGfbX39MqfL(0, sheetCornerRadius)
        context.withStyledAttributes(
            intArrayOf(2130968636, 2130968635)
        ) {
            backgroundDrawable?.b1KB6B4TjCewnG(
                context.dimen(R.dimen.popup_elevation),
                getColor(0, 0)
            )
            backgroundDrawable?.cZs64puO4WYhwoW9ziwF9UiQZzVz(ColorStateList.valueOf(getColor(1, 0)))
            setBackgroundColor(0xFFFF0000.toInt())
        }
        backgroundDrawable?.setShapeAppearanceModel(shapeAppearance.SP3hLAzVhCeSyaKcR95gLdyuj())
        background = backgroundDrawable
    }
}
