/*
 * Pairs a package name with a user handle, and both fields are mutable so updateFrom can refill an
 * existing instance from a notification. Secondary constructors resolve the user from a serial
 * number through the core's user cache.
 */
package app.launcher

import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.CoreComponent

data class PackageUser(var packageName: String, var user: UserHandle?) {
    /**
     * Blank package and null user, to be filled in later.
     */
    constructor() : this("", null)

    constructor(core: CoreComponent, packageName: String, serialNumber: Long)
        : this(packageName, core.userCache.getUserForSerial(serialNumber))

    constructor(core: CoreComponent, appInfo: AppInfo)
        : this(appInfo.packageName, core.userCache.getUserForSerial(appInfo.serialNumber))

    constructor(statusBarNotification: StatusBarNotification)
        : this(statusBarNotification.packageName, statusBarNotification.user)

    fun updateFrom(notification: StatusBarNotification) {
        packageName = notification.packageName
        user = notification.user
    }

    override fun toString() = "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$packageName', OBTv3jW8ffAjfg=$user)"
}
