package app.launcher

import android.content.pm.LauncherActivityInfo

/** A launcher activity of one user, as the App table keys it: package, user serial and class. */
data class AppKey(val name: String, val user: Long, val key: String) {
    constructor(userProfiles: UserCache, launcherInfo: LauncherActivityInfo) : this(
        launcherInfo.componentName.packageName,
        userProfiles.getSerialNumber(launcherInfo.user),
        launcherInfo.componentName.className
    )

    fun toPackageChange(): ItemKey = ItemKey(name, user)
}
