package dralalio.launcher.settings

import android.content.SharedPreferences

/** The grid's columns, set by the typed resize command and stored once [save]d. */
class LayoutSettings(private val preferences: SharedPreferences) {
    private var columns = 0

    fun setColumns(value: Int) {
        columns = value
    }

    fun save() = preferences.edit().putInt("dralalio.launcher.key.GRID_COLUMNS", columns).apply()
}
