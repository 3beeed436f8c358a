/*
 * Gives an activity's window token, or null before its decor view exists.
 */
package app.launcher

import android.app.Activity
import android.os.IBinder

inline val Activity.windowToken: IBinder?
    get() = window.peekDecorView()?.windowToken
