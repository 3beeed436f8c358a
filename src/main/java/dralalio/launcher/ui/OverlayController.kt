/*
 * Gives HomeActivity a popup layer and toasts: the layer is inflated on first use and its parts
 * are looked up inside it.
 */
package dralalio.launcher.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** What HomeActivity shows over its list: short messages, and the long-press popup's layer over the activity's root view. */
class OverlayController(private val component: LauncherComponent, private val activity: HomeActivity) {
    /**
     * Inflated without attaching, then added to the root view by hand, once; reading any of the
     * view getters below is what first builds it.
     */
    val rootView: ViewGroup by lazy {
        (LayoutInflater.from(activity).inflate(R.layout.actions_popup, activity.findRootView(), false) as ViewGroup).also { activity.findRootView().addView(it) }
    }
    /**
     * Looked up on every read, not cached.
     */
    val contentContainer: ViewGroup get() = rootView.findViewById(R.id.content_container)
    val contentContainer2: ViewGroup get() = rootView.findViewById(R.id.content_container2)
    val actionList: RecyclerView get() = rootView.findViewById(R.id.action_list)
    val divider: View get() = rootView.findViewById(R.id.divider)
    val editText: EditText get() = rootView.findViewById(R.id.edit_text)

    /**
     * A short toast against the activity.
     */
    fun showMessage(message: CharSequence) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
