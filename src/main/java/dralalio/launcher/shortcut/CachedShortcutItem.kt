/*
 * Wraps a shortcut's stored fields as a ShortcutInfo3. It answers only id, package, last-update
 * time, rank, the dynamic flag and lastUsed. Every other member throws
 * UnsupportedOperationException, so callers may read only those six.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class CachedShortcutItem(
    kind: Int,
    private val shortcutId: String,
    private val lastChangedTimestamp: Long,
    private val packageName: String,
    private val userSerial: Long,
    private val flags: Int,
    override val rank: Long = 0L
) : ShortcutInfo3 {

    /**
     * Each member that throws fails at runtime. Code holding this item must not use it where full
     * shortcut details are read.
     */
    override val isPinned: Boolean
        get() = throw UnsupportedOperationException()
    override val componentName: ComponentName
        get() = throw UnsupportedOperationException()
    override val longLabel: CharSequence
        get() = throw UnsupportedOperationException()
    override val intents: Array<Intent>
        get() = throw UnsupportedOperationException()

    override fun getIcon(density: Int): Drawable {
        throw UnsupportedOperationException()
    }

    override val isEnabled: Boolean
        get() = throw UnsupportedOperationException()
    override val isEphemeral: Boolean
        get() =
            throw UnsupportedOperationException()
    /**
     * Tests only the bit with value 2. For example, flags 3 gives true and flags 1 gives false,
     * and other bits are ignored.
     */
    override val isDynamic: Boolean
        get() = (flags and 2) == 2
    override val isDeclaredInManifest: Boolean
        get() = throw UnsupportedOperationException()
    override val lastUpdateTime: Long
        get() = lastChangedTimestamp
    override val iconResId: Int
        get() = throw UnsupportedOperationException()
    override fun getPackage(): String = packageName
    override val shortLabel: CharSequence
        get() = throw UnsupportedOperationException()
    /**
     * Returns the userSerial passed to the constructor.
     */
    override val lastUsed: Long
        get() = userSerial
    override val categories: Set<String>
        get() = throw UnsupportedOperationException()
    override fun getId(): String = shortcutId
    override val disabledMessage: CharSequence
        get() = throw UnsupportedOperationException()
}
