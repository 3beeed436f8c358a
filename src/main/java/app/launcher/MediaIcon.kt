package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

/** A small badge: a drawable, or a dot of one colour, sized and tinted for the context that shows it. */
class MediaIcon(drawable: Drawable?) : InsetDrawable(drawable, 0) {
    constructor(color: Int) : this(ShapeDrawable(OvalShape()).apply { paint.color = color })

    /** A dot badge takes 8 dp. */
    fun attachTo(context: Context) {
        val size = (8 * context.resources.displayMetrics.density).toInt()
        setBounds(0, 0, size, size)
    }

    /** A drawable badge takes the theme's text colour. */
    fun setContext(context: Context) {
        setTint(resolveColor(context, android.R.attr.textColorPrimary))
    }

    override fun getIntrinsicWidth(): Int = drawable?.intrinsicWidth?.takeIf { it > 0 } ?: bounds.width()

    override fun getIntrinsicHeight(): Int = drawable?.intrinsicHeight?.takeIf { it > 0 } ?: bounds.height()
}
