package app.launcher

import android.content.Context
import androidx.recyclerview.widget.DefaultItemAnimator

/** The home list's row animations, at the system's short animation duration. */
class HomeItemAnimator(context: Context) : DefaultItemAnimator() {
    init {
        val duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        addDuration = duration
        removeDuration = duration
        moveDuration = duration
        changeDuration = duration
    }
}
