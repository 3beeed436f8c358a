package dralalio.launcher.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity

/** Gradients of one colour that fade out away from a side, made once for each colour, radius and side. */
object GradientCache {
    private val cache = HashMap<Triple<Int, Int, Int>, Drawable.ConstantState>()

    /** [color] fading towards the side opposite [gravity] (LEFT or RIGHT), with corners of [radius] px. */
    fun getGradientDrawable(color: Int, radius: Int, gravity: Int): Drawable {
        val state = cache.getOrPut(Triple(color, radius, gravity)) {
            val orientation = if (gravity == Gravity.RIGHT) GradientDrawable.Orientation.RIGHT_LEFT
            else GradientDrawable.Orientation.LEFT_RIGHT
            GradientDrawable(orientation, intArrayOf(color, color and 0x00FFFFFF)).apply {
                cornerRadius = radius.toFloat()
            }.constantState!!
        }
        return state.newDrawable().mutate()
    }
}
