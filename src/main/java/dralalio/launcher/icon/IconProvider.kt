package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import dralalio.launcher.shortcut.ShortcutEntity

/** An icon pack that also draws the icons of shortcuts, from their rows. */
interface IconProvider {
    fun getIconForShortcut(shortcut: ShortcutEntity): Drawable
}
