/*
 * Produces launcher icons that are plain color dots. Each getter takes an Int color from its
 * input, and the two that use the widget_button_text color fall back to it when that value is
 * zero. createDotDrawable then makes the color opaque, blends the translucent dotColor over it,
 * and wraps the result in a FixedIconDrawable. The context must be non-null whenever an icon is
 * requested.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import dralalio.launcher.shortcut.ShortcutEntity
import app.launcher.ColorExtractor
import androidx.core.content.ContextCompat
import app.launcher.HiddenItem
import app.launcher.ItemInfo
import app.launcher.FixedIconDrawable
import dralalio.launcher.R

class DotsIconPack(context: Context):
        IconPack(context, context.getResources(), "~dots~", emptyMap(), "", "", "", 1f),
        IconProvider {

    private val dotColor: Int

    init {
        // -0x1 is opaque white (0xFFFFFFFF), given alpha 84 so that blending it over each color
        // lightens it.
        this.dotColor = ColorExtractor.withAlpha(-0x1, 84)
    }

    override fun getIcon(info: LauncherActivityInfo, item: HiddenItem?): Drawable {
        var icol = item?.offset ?: 0

        if (icol == 0) {
            icol = ContextCompat.getColor(context!!, R.color.widget_button_text)
        }

        return createDotDrawable(icol)
    }

    override fun getIconForShortcut(shortcut: ShortcutEntity): Drawable {
        // A zero iconColor means none is set, so flags is used as the color instead.
        var icol = shortcut.iconColor.takeIf { it != 0 } ?: shortcut.flags

        return createDotDrawable(icol)
    }

    fun getIconForInfo(itemInfo: ItemInfo): Drawable {
        var icol = itemInfo.getPosition()

        if (icol == 0) {
            icol = ContextCompat.getColor(context!!, R.color.widget_button_text)
        }

        return createDotDrawable(icol)
    }

    private fun createDotDrawable(crol: Int): Drawable {
        // The OR sets the alpha byte to 0xFF, so 0x00336699 becomes 0xFF336699 before dotColor is
        // blended over it.
        var icol = ColorUtils.compositeColors(dotColor, crol or -0x1000000)
        return FixedIconDrawable(context!!, icol)
    }

    companion object
}
