package app.launcher

import android.graphics.Typeface
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.text.FontManager
import kotlin.math.roundToInt

/** Draws the eye to a badge: it grows a little and settles back. */
object BadgeAnimator {
    fun pulse(view: View) {
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(150)
        }
    }
}

/** A level such as 42.7 as the whole percent that the header shows ("43"). */
fun AttributeUtils.formatPercent(value: Double): String = value.roundToInt().toString()

/** The battery preview's names for the launcher behind its sheet: its clock settings and the clock's font. */
val ActionSheetDialog.presenter: LauncherComponent get() = coreHost
val LauncherComponent.clockSettings: ClockSettings get() = controller
val LauncherComponent.fonts: FontManager get() = textEditor
val FontManager.primary: FontManager get() = this
val FontManager.typeface: Typeface? get() = getTypeface(Typeface.DEFAULT_BOLD)
