/*
 * Ends a weakly referenced activity by finishing it when it is a SettingsActivity and otherwise
 * dismissing its dialogs; invoking the object calls finishActivity, and a cleared reference does
 * nothing.
 */
package app.launcher

import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

internal object ActivityFinisher : (WeakReference<BaseActivity>) -> Unit {

    override fun invoke(activityRef: WeakReference<BaseActivity>) {
        finishActivity(activityRef)
    }

    fun finishActivity(activityRef: WeakReference<BaseActivity>) {
        val activity = activityRef.get()
        if (activity is SettingsActivity) {
            activity.finish()
        } else {
            activity?.dismissDialogs()
        }
    }
}
