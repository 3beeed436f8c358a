/*
 * Construction starts the work. A coroutine on the launcher's scope reads the id and colours on
 * the IO dispatcher, then compares the id with the stored preference. onUpdate runs only when the
 * id differs or the update is forced.
 */
package app.launcher

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.graphics.Color
import android.os.Build
import androidx.core.graphics.ColorUtils
import dralalio.launcher.core.CoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the wallpaper's id and colours off the main thread and hands [onUpdate] what the launcher
 * takes from them, when the wallpaper changed since the last update or [forceUpdate] is set.
 */
class WallpaperUpdateTask(
    launcher: CoreComponent,
    private val wallpaperManager: WallpaperManager,
    forceUpdate: Boolean,
    onUpdate: (Update) -> Unit
) {
    class Update(val id: Int, val isDarkBackground: Boolean, val isDarkText: Boolean, val theme: ArtworkListener)

    init {
        launcher.launch {
            val update = withContext(Dispatchers.IO) { read() }
            // -1 is the default when no id is stored, so the first check with any real id passes.
            if (forceUpdate || update.id != launcher.preferences.getInt(ThemingManager.PREF_WALLPAPER_ID, -1)) {
                onUpdate(update)
            }
        }
    }

    private fun read(): Update {
        // Before API 24 the id is always 0. Once 0 has been stored, only forceUpdate gets past the
        // check.
        val id = if (Build.VERSION.SDK_INT >= 24) wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0
        val colors = if (Build.VERSION.SDK_INT >= 27) wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM) else null
        // With no colours (before API 27, or none given), dark grey stands in as the primary
        // colour.
        val primary = colors?.primaryColor?.toArgb() ?: Color.DKGRAY
        // From API 31 the system's hint decides. Otherwise text is dark when luminance is above
        // 0.5, so dark grey gives light text.
        val darkText = if (colors != null && Build.VERSION.SDK_INT >= 31)
            colors.colorHints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT != 0
        else ColorUtils.calculateLuminance(primary) > 0.5
        val darkBackground = if (colors != null && Build.VERSION.SDK_INT >= 31)
            colors.colorHints and WallpaperColors.HINT_SUPPORTS_DARK_THEME != 0
        else !darkText
        return Update(id, darkBackground, darkText, ArtworkListener.fromColor(primary))
    }
}
