package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** The weather shown now: its temperature [text] and condition [icon], valid until [time]. */
class CurrentConditions(val time: Long, val text: String, val icon: Int) {
    /** The line that the glance row shows: the temperature. */
    val description: String get() = text

    fun loadIcon(context: Context): Drawable? = ContextCompat.getDrawable(context, icon)

    fun getIcon(context: Context): Drawable? = if (icon != 0) loadIcon(context) else null

    /** A weather warning to show with the conditions; the forecast carries none. */
    val warning: String? get() = null
}
