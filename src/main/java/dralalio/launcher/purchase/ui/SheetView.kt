/*
 * Gives a ConstraintLayout a sheet background: a Material shape drawable with only the top corners
 * rounded, a stroke and fill read from two styled attributes, and an elevation overlay kept in
 * step with the view's elevation.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.launcher.AttributeUtils
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import androidx.core.content.withStyledAttributes
import dralalio.launcher.R

class SheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val backgroundDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    /**
     * Passing the elevation on lets the drawable's overlay tint follow every later elevation
     * change.
     */
    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Can run from the superclass constructor, before the drawable is created.
        backgroundDrawable?.setElevation(elevation)
    }

    init {
        val sheetCornerRadius = resources.getDimension(R.dimen.sheet_corner_radius)
        val shapeAppearance = ShapeAppearanceModel.builder()
        // Only the top two corners are rounded; the bottom ones stay square.
        shapeAppearance.setTopLeftCorner(CornerFamily.ROUNDED, sheetCornerRadius)
        shapeAppearance.setTopRightCorner(CornerFamily.ROUNDED, sheetCornerRadius)
        context.withStyledAttributes(
            attrs = intArrayOf(2130968636, 2130968635)
        ) {
            // The stroke color comes from attribute index 0 and falls back to 0 when unset.
            backgroundDrawable?.setStroke(
                AttributeUtils.getDimension(context, R.dimen.popup_elevation),
                getColor(0, 0)
            )
            backgroundDrawable?.setFillColor(ColorStateList.valueOf(getColor(1, 0)))
            setBackgroundColor(0xFFFF0000.toInt())
        }
        backgroundDrawable?.setShapeAppearanceModel(shapeAppearance.build())
        // Assigned after the styled-attribute block, so this drawable, not the solid color set
        // there, ends up as the background.
        background = backgroundDrawable
    }
}
