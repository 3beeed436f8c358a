package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import app.launcher.ColorBlend
import app.launcher.ColorExtractor
import androidx.core.content.ContextCompat
import app.launcher.HiddenItem
import app.launcher.ItemInfo
import app.launcher.FixedIconDrawable
import dralalio.launcher.R
import dralalio.launcher.shortcut.ShortcutInfo2

class DotsIconPack(context: Context):
        IconPack(context, context.getResources(), "~dots~", emptyMap(), null, null, null, 1f),
        IconProvider {

    private val dotColor: Int

    init {
        this.dotColor = ColorExtractor.withAlpha(-0x1, 84)
    }

    override fun getIcon(info: LauncherActivityInfo, item: HiddenItem): Drawable {
        var icol = item.offset

        if (icol == 0) {
            icol = ContextCompat.getColor(getContext(), R.color.widget_button_text)
        }

        return createDotDrawable(icol)
    }

    override fun getIconForShortcut(shortcut: ShortcutInfo2): Drawable {
        var icol = shortcut.getPriority().takeIf { it != 0 } ?: shortcut.getFlags()

        return createDotDrawable(icol)
    }

    fun getIconForInfo(itemInfo: ItemInfo): Drawable {
        var icol = itemInfo.getPosition()

        if (icol == 0) {
            icol = ContextCompat.getColor(getContext(), R.color.widget_button_text)
        }

        return createDotDrawable(icol)
    }

    private fun createDotDrawable(crol: Int): Drawable {
        var icol = ColorBlend.withAlpha(dotColor, crol)
        return FixedIconDrawable(getContext(), icol)
    }

    companion object
}
