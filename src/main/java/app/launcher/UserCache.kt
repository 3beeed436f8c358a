package app.launcher

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/** The device's user profiles, as the launcher shows apps of each. */
class UserCache private constructor(context: Context) {
    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager

    val users: List<UserHandle> get() = userManager.userProfiles

    /** The user that the launcher runs as. */
    val currentUser: UserHandle get() = Process.myUserHandle()

    fun isMyUser(user: UserHandle?): Boolean = user == null || user == Process.myUserHandle()

    /** A profile other than the launcher's own, such as a work profile. */
    fun isManaged(user: UserHandle?): Boolean = !isMyUser(user)

    fun getSerialNumber(user: UserHandle?): Long = userManager.getSerialNumberForUser(user ?: currentUser)

    fun getUserForSerial(serialNumber: Long): UserHandle? = userManager.getUserForSerialNumber(serialNumber)

    /** False while the profile is paused (quiet mode), so that its apps can't start. */
    fun isEnabledForUser(user: UserHandle?): Boolean =
        user == null || android.os.Build.VERSION.SDK_INT < 24 || !userManager.isQuietModeEnabled(user)

    companion object {
        @Volatile
        private var instance: UserCache? = null

        fun get(context: Context): UserCache = instance ?: synchronized(this) {
            instance ?: UserCache(context.applicationContext).also { instance = it }
        }
    }
}
