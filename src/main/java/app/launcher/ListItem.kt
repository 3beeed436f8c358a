package app.launcher

import android.graphics.drawable.Drawable

/** An item with a name and an icon that loads on demand, as the details dialog shows it. */
interface ListItem {
    fun getDisplayName(): CharSequence

    fun getIcon(): Drawable?

    fun isIconLoaded(): Boolean

    /**
     * Unless overridden, isEditable follows this value.
     */
    fun isDeletable(): Boolean

    fun createIcon(): Drawable?

    /** The name and icon may be changed (an app or a shortcut). */
    fun isEditable(): Boolean = isDeletable()

    /**
     * Without an override, the dialog's title is the display name.
     */
    fun getTitle(): CharSequence = getDisplayName()

    /** Loads the icon for [host]'s dialog. */
    suspend fun loadIcon(host: Any) = Unit
}
