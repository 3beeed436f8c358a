package app.launcher

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/** The device's user profiles, as the launcher shows apps of each. */
class UserCache private constructor(context: Context) {
    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager

    val users: List<UserHandle> get() = userManager.userProfiles

    fun isMyUser(user: UserHandle?): Boolean = user == null || user == Process.myUserHandle()

    companion object {
        @Volatile
        private var instance: UserCache? = null

        fun get(context: Context): UserCache = instance ?: synchronized(this) {
            instance ?: UserCache(context.applicationContext).also { instance = it }
        }
    }
}
