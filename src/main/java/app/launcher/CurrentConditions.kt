package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** The weather shown now: its temperature [text] and condition [icon], valid until [time]. */
class CurrentConditions(val time: Long, val text: String, val icon: Int) {
    /** The line that the glance row shows: the temperature. */
    val description: String get() = text

    fun loadIcon(context: Context): Drawable? = ContextCompat.getDrawable(context, icon)
}
