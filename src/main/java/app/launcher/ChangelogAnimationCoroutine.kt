/*
 * Runs in the dialog's coroutine scope and waits 600 ms. It then finds the changelog Lottie view
 * inside the given view, tints it with a theme-resolved color, loads the done animation and calls
 * cRFLM95MdcZavqW on the view. Because the work is launched in dialog.coroutineScope, its lifetime
 * follows that scope. invoke lets the object serve as a two-argument callback.
 */
package app.launcher

import android.graphics.ColorFilter
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.SimpleLottieValueCallback
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ChangelogAnimationCoroutine : Function2<ActionSheetDialog, View, Unit> {
    fun animateChangelog(dialog: ActionSheetDialog, view: View) {
        dialog.coroutineScope.launch {
            delay(600L)
            // The lookup runs only after the delay, so the view must contain
            // R.id.changelogAnimation at that point.
            val lottieAnimationView = view.findViewById<LottieAnimationView>(R.id.changelogAnimation)
            // tint every layer of the animation with a color resolved from the theme
            val filter = SimpleColorFilter(
                dialog.controller.resolveThemeColor(2130969180)
            )
            // KeyPath "**" matches every keypath, and the callback returns the same filter
            // instance for every frame.
            lottieAnimationView.addValueCallback(
                KeyPath("**"), LottieProperty.COLOR_FILTER,
                object : SimpleLottieValueCallback<ColorFilter> {
                    override fun getValue(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
                        return filter
                    }
                }
            )
            lottieAnimationView.setAnimation(R.raw.done)
            lottieAnimationView.cRFLM95MdcZavqW()
        }
    }

    override fun invoke(p1: ActionSheetDialog, p2: View) {
        animateChangelog(p1, p2)
    }
}
