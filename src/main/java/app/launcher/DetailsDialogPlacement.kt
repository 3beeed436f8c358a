package app.launcher

import android.content.res.Resources
import dralalio.launcher.savesystem.BooleanPreference

// Where the details sheet sits on the screen: no taller than four fifths of it, centred on the
// long-pressed item and kept inside the screen.

fun BooleanPreference.getMaxHeight(): Int = (Resources.getSystem().displayMetrics.heightPixels * 0.8f).toInt()

fun BooleanPreference.computeOffset(anchorY: Int, height: Int): Int {
    val screen = Resources.getSystem().displayMetrics.heightPixels
    return (anchorY - height / 2).coerceIn(0, (screen - height).coerceAtLeast(0))
}
