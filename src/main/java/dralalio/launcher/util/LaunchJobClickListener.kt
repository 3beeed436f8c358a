/*
 * Click handler that restarts a screenshot-UI toggle coroutine. Each click cancels the job held in
 * the shared reference, then launches a new one in the activity's lifecycle scope and stores it.
 */
package dralalio.launcher.util

import android.view.View
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.ui.HomeActivity
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LaunchJobClickListener(
    val outer: ScreenshotUiController,
    val jobRef: AtomicReference<Job?>,
    val activity: HomeActivity,
    val screenshotUi: AtomicReference<View?>
) : View.OnClickListener {
    val screenshotSaver get() = outer

    override fun onClick(view: View) {
        // Cancel the previous job before launching a new one
        jobRef.get()?.cancel()
        jobRef.set(activity.lifecycleScope.launch(block = ToggleScreenshotUiCoroutine(this)))
    }
}
