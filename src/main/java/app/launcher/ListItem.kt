package app.launcher

import android.graphics.drawable.Drawable

/** An item with a name and an icon that loads on demand, as the details dialog shows it. */
interface ListItem {
    fun getDisplayName(): CharSequence

    fun getIcon(): Drawable?

    fun isIconLoaded(): Boolean

    fun isDeletable(): Boolean

    fun createIcon(): Drawable?
}
