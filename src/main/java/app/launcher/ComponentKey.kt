/*
 * Equality and hashing come from the two constructor fields, so keys built by any of the secondary
 * constructors match only when both component and user match; a null user counts as a value of its
 * own.
 */
package app.launcher

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle

/** An activity or widget provider of one user: its component and the user that it runs as. */
data class ComponentKey(val componentName: ComponentName, val user: UserHandle?) {
    val component get() = componentName

    constructor(container: PackageUser, className: String)
        : this(ComponentName(container.packageName, className), container.user)

    constructor(container: PackageUser, componentName: ComponentName) : this(componentName, container.user)

    constructor(activityInfo: LauncherActivityInfo) : this(activityInfo.componentName, activityInfo.user)

    constructor(packageName: String, className: String, user: UserHandle?)
        : this(ComponentName(packageName, className), user)

    /**
     * Read from the component on each access, so they never disagree with it.
     */
    val packageName: String get() = componentName.packageName

    val className: String get() = componentName.className
}
