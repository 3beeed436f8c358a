/*
 * Loads the space rocket animation into the view's animation widget and calls cRFLM95MdcZavqW on
 * it, after a 600 ms pause on the dialog's coroutine scope.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object AnimationLaunchLambda : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        dialog.coroutineScope.launch {
            // delay suspends the coroutine instead of blocking the thread.
            delay(600)
            view.findViewById<LottieAnimationView>(R.id.animation).run {
                setAnimation(R.raw.space_rocket)
                cRFLM95MdcZavqW()
            }
        }
    }
}
