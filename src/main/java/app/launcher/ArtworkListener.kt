package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * The colours that the launcher takes from the wallpaper: a light and a dark shade of its main
 * colour, and the floating button's tint. Kept in the preferences between starts.
 */
data class ArtworkListener(val lightColor: Int, val darkColor: Int, val tint: Int) {
    fun getStartColor(): Int = lightColor

    fun getEndColor(): Int = darkColor

    fun saveTo(editor: SharedPreferences.Editor) {
        editor.putInt(KEY_LIGHT, lightColor).putInt(KEY_DARK, darkColor).putInt(KEY_TINT, tint)
    }

    companion object {
        private const val KEY_LIGHT = "dralalio.launcher.key.WALLPAPER_LIGHT_COLOR"
        private const val KEY_DARK = "dralalio.launcher.key.WALLPAPER_DARK_COLOR"
        private const val KEY_TINT = "dralalio.launcher.key.WALLPAPER_TINT_COLOR"

        /** The shades of [color]. */
        fun fromColor(color: Int): ArtworkListener = ArtworkListener(
            ColorUtils.blendARGB(color, Color.WHITE, 0.6f),
            ColorUtils.blendARGB(color, Color.BLACK, 0.6f),
            color
        )

        fun fromPreferences(context: Context, prefs: SharedPreferences): ArtworkListener {
            val defaults = fromColor(context.getColor(R.color.accent))
            return ArtworkListener(
                prefs.getInt(KEY_LIGHT, defaults.lightColor),
                prefs.getInt(KEY_DARK, defaults.darkColor),
                prefs.getInt(KEY_TINT, defaults.tint)
            )
        }
    }
}
