/*
 * Runs one screenshot cycle for the on-screen control. It fades the control out and waits for
 * that, hides it, saves a capture of the root view, then shows a toast or an error. Finally it
 * brings the control back with a second animation. Each animation is awaited, so these steps run
 * strictly in order.
 */
package dralalio.launcher.util

import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Toast

import app.launcher.ErrorReporter
import app.launcher.awaitAnimatorEnd
import kotlinx.coroutines.CoroutineScope

internal class ToggleScreenshotUiCoroutine(
    private val listener: LaunchJobClickListener
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The !! fails if the listener's view holder is empty when the coroutine runs.
        val screenshotUi = listener.screenshotUi.get()!!
        val activity = listener.activity

        // reset properties that might have changed
        screenshotUi.alpha = 1f
        screenshotUi.rotation = 0f
        val animation = ViewAnimations.fadeOut(screenshotUi, 1000).rotation(180f).scaleX(0.8f).scaleY(0.8f)
        animation.awaitAnimatorEnd()

        // Set to GONE before capturing so the control itself is not drawn into the screenshot
        // bitmap.
        screenshotUi.visibility = View.GONE

        val screenshotMade = listener.screenshotSaver.createAndSaveScreenshot(activity.findRootView())
        if (screenshotMade) {
            // On Android 10+ the file goes through MediaStore, so a folder name is shown instead
            // of an absolute path.
            val savedTo = "\ud83d\udcbe to ${if (isAtLeastAndroid10) "Pictures folder" else listener.screenshotSaver.getOutputDir().absolutePath}"
            Toast.makeText(activity, savedTo, Toast.LENGTH_SHORT).show()
        } else {
            ErrorReporter.showUnknownError(activity)
        }

        screenshotUi.visibility = View.VISIBLE

        // Reverses the disappear animation: alpha, scale from 0.8 back to 1 and rotation from 180
        // back to 0.
        val appearAnimation = screenshotUi.animate()
            .alpha(1f)
            .setInterpolator(OvershootInterpolator())
            .setDuration(250)
            .scaleX(1f).scaleY(1f)
            .rotation(0f)
        appearAnimation.awaitAnimatorEnd()
    }
}
