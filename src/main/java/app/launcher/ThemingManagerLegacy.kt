package app.launcher

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.os.Handler
import android.os.Looper
import dralalio.launcher.core.CoreComponent

/** From Android 8.1 the system tells of the wallpaper's colour changes: the theme follows each one. */
class ThemingManagerLegacy(launcher: CoreComponent) : ThemingManager(launcher), WallpaperManager.OnColorsChangedListener {
    init {
        getWallpaperManager().addOnColorsChangedListener(this, Handler(Looper.getMainLooper()))
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        if (which and WallpaperManager.FLAG_SYSTEM != 0) onWallpaperChanged()
    }

    override fun onThemeDone() {
        getWallpaperManager().removeOnColorsChangedListener(this)
    }
}
