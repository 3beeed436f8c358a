package dralalio.launcher.util

import android.content.pm.ApplicationInfo
import android.os.Build

/** The app states that the App table keeps as flags. */
object AppFlagUtils {
    /** The app is suspended (paused by the user or an admin): its icon shows, greyed, and it can't start. */
    fun isFlagEnabled(info: ApplicationInfo): Boolean =
        Build.VERSION.SDK_INT >= 24 && info.flags and ApplicationInfo.FLAG_SUSPENDED != 0
}
