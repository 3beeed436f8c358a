/*
 * Tints every layer of the launch rocket animation with the theme's primary color, then loads it
 * and calls cRFLM95MdcZavqW, all 600 ms after invoke on the dialog's coroutine scope.
 */
package app.launcher

import android.graphics.ColorFilter
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object ColorFilterLambda : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        dialog.coroutineScope.launch {
            delay(600)
            view.findViewById<LottieAnimationView>(R.id.animation).run {
                // One filter is built before the callback, from the colorPrimary attribute
                // resolved against the dialog's context, and every frame reuses it.
                val filter = com.airbnb.lottie.SimpleColorFilter(resolveColor(dialog.context, R.attr.colorPrimary))
                // "**" matches every layer of the animation
                addValueCallback(KeyPath("**"), com.airbnb.lottie.LottieProperty.COLOR_FILTER, object :
                    ColorFilterProvider<ColorFilter> {
                    // Ignores frameInfo and returns the same filter for each frame, so the tint
                    // stays constant through the animation.
                    override fun getValue(frameInfo: ValueHolder<ColorFilter>): ColorFilter = filter
                })
                setAnimation(R.raw.launch_rocket)
                cRFLM95MdcZavqW()
            }
        }
    }
}
