/*
 * Adapts a platform ShortcutInfo to ShortcutInfo3 by reading the wrapped object on every access,
 * so values follow that object rather than a copy. Icons come from the ShortcutCallback given at
 * construction, and lastUsed comes from the host's user cache.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.CoreComponent
import app.launcher.ShortcutCallback

class ShortcutInfoItem(
    private val host: CoreComponent,
    private val iconLoader: ShortcutCallback,
    private val shortcutInfo: ShortcutInfo
) : ShortcutInfo3 {

    private var dirty: Boolean = false

    init {
        shortcutInfo.extras
    }

    override val isPinned: Boolean
        get() = shortcutInfo.isPinned
    /**
     * Throws NullPointerException when the shortcut names no activity.
     */
    override val componentName: ComponentName
        get() = shortcutInfo.activity!!
    override val longLabel: CharSequence?
        get() = shortcutInfo.longLabel
    override val intents: Array<Intent>
        get() = arrayOf()

    /**
     * Delegates icon loading to the callback at the requested density. A null result throws
     * NullPointerException.
     */
    override fun getIcon(density: Int): Drawable {
        return iconLoader.getShortcutIcon(shortcutInfo, density)!!
    }

    override val isEnabled: Boolean
        get() = shortcutInfo.isEnabled
    override val isEphemeral: Boolean
        get() =
            dirty
    override fun getId(): String = shortcutInfo.id
    override val isDynamic: Boolean
        get() = shortcutInfo.isDynamic
    override val isDeclaredInManifest: Boolean
        get() = shortcutInfo.isDeclaredInManifest
    override val lastUpdateTime: Long
        get() = shortcutInfo.lastChangedTimestamp
    /**
     * Returns the shortcut's rank, not a resource id.
     */
    override val iconResId: Int
        get() = shortcutInfo.rank
    override fun getPackage(): String = shortcutInfo.`package`
    /**
     * Throws NullPointerException if the shortcut has no short label.
     */
    override val shortLabel: CharSequence
        get() = shortcutInfo.shortLabel!!
    /**
     * Maps the shortcut's UserHandle to a serial number through host.userCache.
     */
    override val lastUsed: Long
        get() = host.userCache.getSerialNumber(shortcutInfo.userHandle)
    /**
     * A null value becomes an empty set here, and an empty string in disabledMessage below, so
     * callers need no null checks.
     */
    override val categories: Set<String>
        get() = shortcutInfo.categories ?: emptySet()
    override val disabledMessage: CharSequence
        get() = shortcutInfo.disabledMessage ?: ""
}
