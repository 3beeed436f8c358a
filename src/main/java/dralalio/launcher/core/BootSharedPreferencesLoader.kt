/*
 * Returns the default SharedPreferences only after their file has been read, as a suspend function
 * taking a CoroutineScope.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope

internal class BootSharedPreferencesLoader(
    private val context: Context
) : suspend CoroutineScope.() -> SharedPreferences {

    override suspend fun invoke(scope: CoroutineScope): SharedPreferences {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Reading a value blocks until the preferences file has been loaded
        prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0)
        return prefs
    }
}
