package dralalio.launcher.savesystem

import android.content.SharedPreferences

class BooleanPreference(preferences: SharedPreferences) {
    val enabled = preferences.getBoolean(PreferenceKeys.key, true)
}
