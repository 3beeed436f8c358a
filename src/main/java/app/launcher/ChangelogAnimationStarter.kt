/*
 * Plays the changelog icon's Lottie animation in an action sheet dialog, either through invoke or
 * a direct call.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object ChangelogAnimationStarter : (ActionSheetDialog, View) -> Unit {
    override fun invoke(inst: ActionSheetDialog, view: View) {
        playChangelogAnimation(inst, view)
    }

    // Waits 600 ms before starting the changelog icon animation.
    fun playChangelogAnimation(inst: ActionSheetDialog, view: View) {
        // It is launched in the dialog's coroutineScope, and the view is looked up only after the
        // delay.
        inst.coroutineScope.launch {
            delay(600)
            val iv = view.findViewById<LottieAnimationView>(R.id.lyt_changelog_icon)
            iv.setAnimation(R.raw.anim_changelog)
            iv.playAnimation()
        }
    }
}
