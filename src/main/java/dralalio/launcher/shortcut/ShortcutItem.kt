/*
 * Holds one app shortcut's data as a value object behind ShortcutInfo3. Each interface query is
 * answered from a constructor argument or from a fixed private field.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutItem(
    val shortcutId: String,
    private val packageName: String,
    override val shortLabel: CharSequence,
    override val longLabel: CharSequence,
    override val componentName: ComponentName,
    override val rank: Long,
    override val disabledMessage: CharSequence,
    private val icon: Drawable,
    private val flags: Int,
    private val enabled: Boolean
) : ShortcutInfo3 {

    /**
     * Both start false and nothing in this class changes them, so isPinned and isDynamic report
     * false for every item.
     */
    private var pinned = false
    private var dynamic = false
    private val allowed = true
    private val removable = true

    /**
     * Stamped once when the object is built, so it reports the creation time rather than any later
     * change.
     */
    override val lastUpdateTime: Long = System.currentTimeMillis()

    override var categories: Set<String> = emptySet()
    override var intents: Array<Intent> = arrayOf()

    override fun getId(): String = shortcutId
    override fun getPackage(): String = packageName
    override val iconResId: Int get() = flags
    override val lastUsed: Long get() = rank
    override val isDynamic: Boolean get() = dynamic
    override val isDeclaredInManifest: Boolean get() = removable
    override val isEphemeral: Boolean get() = allowed
    override val isPinned: Boolean get() = pinned
    override val isEnabled: Boolean get() = enabled

    /**
     * The density argument is ignored, so the same drawable comes back at every density.
     */
    override fun getIcon(density: Int) = icon
}
