package app.launcher

import android.app.Activity
import android.widget.Toast

/** A request to close the home activity, with the message to show as it goes. */
class CloseEvent(private val message: CharSequence? = null) {
    fun close(activity: Activity) {
        message?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
    }
}
