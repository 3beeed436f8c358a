package app.launcher

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/** The text colour that reads on [background]: black on light colours, white on dark ones. */
class ContrastColors(private val background: Int) {
    fun foreground(): Int = if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE
}
