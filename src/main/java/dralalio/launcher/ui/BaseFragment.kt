package dralalio.launcher.ui

import android.app.Activity
import dralalio.launcher.R

/** What a settings page does before its activity is created. */
object BaseFragment {
    /** The page slides in over the activity that opened it. */
    fun prepare(activity: Activity) {
        activity.overridePendingTransition(R.anim.activity_slide_in_bottom, R.anim.settings_hold)
    }
}
