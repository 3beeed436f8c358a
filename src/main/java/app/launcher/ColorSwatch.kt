package app.launcher

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat

/** A calendar's colour as its event rows tint their mark; a calendar without one takes the accent. */
class ColorSwatch(context: Context, color: Int) {
    val tint: ColorStateList = ColorStateList.valueOf(if (color == 0) ContextCompat.getColor(context, R.color.accent) else color)
}
