package dralalio.launcher.ui

import android.view.ViewGroup
import android.widget.Toast
import dralalio.launcher.core.LauncherComponent

/** What HomeActivity shows over its list: short messages, over the activity's root view. */
class OverlayController(private val component: LauncherComponent, private val activity: HomeActivity) {
    val rootView: ViewGroup get() = activity.findRootView()

    fun showMessage(message: CharSequence) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
