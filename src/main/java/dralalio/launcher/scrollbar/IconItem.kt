package dralalio.launcher.scrollbar

import android.graphics.drawable.ColorDrawable

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable

/** A scrollbar section shown as an icon instead of a letter; [selectedIcon] shows while it is touched. */
class IconItem(
    val icon: Drawable?,
    override val label: CharSequence,
    kind: ItemKind,
    val selectedIcon: Drawable? = null
) : ListItem(kind) {
    override val id: Long get() = 0x500000000L + kind.ordinal

    /** The icon tinted to stand out on the wallpaper: white on a dark one, black on a light one. */
    fun getTintedIconForWallpaper(context: Context, wallpaperDark: Boolean): Drawable? =
        icon?.constantState?.newDrawable(context.resources)?.mutate()?.apply {
            setTint(if (wallpaperDark) Color.WHITE else Color.BLACK)
        }

    /** The icon in [color], for the handle. */
    fun getDrawableForColor(color: Int): Drawable =
        (icon ?: ColorDrawable(color)).constantState!!.newDrawable().mutate().apply { setTint(color) }

    override fun equals(other: Any?) = other is IconItem && other.kind == kind

    override fun hashCode() = kind.hashCode()
}
