/*
 * Detects changes in locale, stored version number or Android SDK level between runs by comparing
 * a state string with the one last saved in preferences. The string is computed once at
 * construction, so saveState stores that snapshot. The companion keeps a database update timestamp
 * in the same preferences.
 */
package dralalio.launcher.core

import android.os.Build
import dralalio.launcher.util.SdkVersionFlags
import java.util.Locale

class SystemStateTracker(private val context: CoreComponent) {
    private val currentState = computeState()

    private fun computeState(): String {
        val localeHash = if (SdkVersionFlags.isAtLeastNougat) {
            context.context.resources.configuration.locales.toLanguageTags()
        } else {
            Locale.getDefault().toString()
        }
        // For example, locale tags en-US, no stored version and SDK 33 give en-US-0-33-1.
        return   "$localeHash-" + "${context.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0)}-${Build.VERSION.SDK_INT}-1"
    }

    fun hasStateChanged(): Boolean {
        val lastSystemState = context.preferences.getString("dralalio.launcher.key.SYSTEM_STATE", null)
        // With nothing saved yet the stored value is null, so this is true on the first run.
        return currentState != lastSystemState
    }

    fun saveState() {
        if (hasStateChanged()) {
            val editor = context.preferences.edit()
            editor.putString("dralalio.launcher.key.SYSTEM_STATE", currentState)
            // apply writes to disk asynchronously, so the write is not finished when saveState
            // returns.
            editor.apply()
        }
    }


    companion object {
        fun recordUpdateTime(core: CoreComponent): Long {
            val currentTime = System.currentTimeMillis()
            val edit = core.preferences.edit()
            edit.putLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", currentTime)
            edit.apply()
            return currentTime
        }

        fun getLastUpdateTime(core: CoreComponent): Long {
            val preferenceTime = core.preferences.getLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", 0)
            // A stored 0 means no time was saved, so the current time is recorded and returned
            // instead.
            return if (preferenceTime == 0L) {
                recordUpdateTime(core)
            } else {
                preferenceTime
            }
        }
    }
}
