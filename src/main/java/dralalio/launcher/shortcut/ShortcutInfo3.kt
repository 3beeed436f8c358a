package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Implementers supply everything except key and rank, which have defaults.
 */
interface ShortcutInfo3 {
    val intents: Array<out Intent>
    val shortLabel: CharSequence?
    val iconResId: Int
    val componentName: ComponentName
    fun getId(): String
    val isPinned: Boolean
    val isDynamic: Boolean
    val lastUsed: Long
    val categories: Set<String>
    val isDeclaredInManifest: Boolean
    fun getIcon(density: Int): Drawable?
    val isEnabled: Boolean
    val longLabel: CharSequence?
    val isEphemeral: Boolean
    /**
     * The long label is preferred, then the short one; if both are null the result is an empty
     * string.
     */
    fun getLabel(): String = longLabel?.toString() ?: shortLabel?.toString() ?: ""
    val disabledMessage: CharSequence?
    val lastUpdateTime: Long
    fun getPackage(): String

    /** The shortcut's id, as the change check compares rows. */
    val key: String get() = getId()

    /** Its place among the app's shortcuts; the rows compare equal on it. */
    val rank: Long get() = 0L
}
