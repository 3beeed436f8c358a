/*
 * Returns the activity window's decor view, reading it again on every invoke.
 */
package dralalio.launcher.util

import android.app.Activity
import android.view.View

class DecorViewLiveData(private val activity: Activity) : () -> View {

    override fun invoke(): View = activity.window.decorView
}
