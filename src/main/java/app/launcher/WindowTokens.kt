package app.launcher

import android.app.Activity
import android.os.IBinder

/** The window token of an activity's window, once the window is attached. */
object WindowTokens {
    fun getWindowToken(activity: Activity): IBinder? = activity.window?.decorView?.windowToken
}
