/*
 * Binds an item row whose icon comes from a fixed drawable resource, wrapped in a MediaIcon and
 * reused across binds until the item's visibility flag flips.
 */
package app.launcher

import android.widget.ImageView
import dralalio.launcher.core.LauncherComponent

class ContextualItemHolder(
    launcher: LauncherComponent,
    clockType: ClockType,
    position: Int,
    private val drawableRes: Int,
    info: ItemInfo
) : ItemView(
    launcher,
    25,
    clockType,
    position,
    info
) {
    private var drawable: MediaIcon? = null
    private var cachedEnabled = false

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        super.bindHolder(holder)

        // The holder must be a BaseIconPreference with an icon view, or the cast or the non-null
        // assertion throws.
        val imageview: ImageView = (holder as BaseIconPreference).iconImageView!!
        // Drop the cached icon when the visibility state changed since the last bind
        if (cachedEnabled != info.isVisible()) {
            cachedEnabled = info.isVisible()
            drawable = null
        }
        // Builds the icon lazily from the image view's context and caches it for later binds.
        val d = drawable ?: MediaIcon(imageview.context.getDrawable(drawableRes))
            .apply { setContext(imageview.context) }.also { drawable = it }

        imageview.setImageDrawable(d)
    }
}
