package dralalio.launcher.shortcut

import app.launcher.ComponentKey
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import app.launcher.LabelFormatter
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.icon.AdaptiveIconManager

/**
 * Builds and updates the Shortcut table's rows: from an app's shortcut ([ShortcutInfo3]), from a
 * legacy INSTALL_SHORTCUT intent, and with the user's own label or the shortcut's new icon.
 */
class ShortcutMapper(private val core: CoreComponent) {
    private val labels = LabelFormatter(core)

    fun fromAppInfo(info: ShortcutInfo3, pinned: Boolean): ShortcutEntity {
        val label = info.shortLabel?.toString() ?: info.getLabel()
        return ShortcutEntity(
            packageName = info.getPackage(),
            className = info.componentName.className,
            user = info.lastUsed,
            shortcutId = info.getId(),
            launchIntents = info.intents.joinToString("\n") { IntentUriSeparatorCheck(it) },
            categories = info.categories.joinToString(","),
            label = label,
            normalizedLabel = labels.normalize(label),
            longLabel = info.longLabel?.toString(),
            flags = (if (info.isDynamic) DYNAMIC else 0) or (if (pinned || info.isPinned) PINNED else 0),
            timeStamp = info.lastUpdateTime,
            type = TYPE_LAUNCHER_API,
            rank = info.iconResId
        ).also { applyIcon(it, info, true) }
    }

    /** A legacy shortcut that an app asked to install: its intent, name and icon. */
    fun fromInstallIntent(intent: Intent): ShortcutEntity {
        @Suppress("DEPRECATION")
        val target = requireNotNull(intent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)) { "no shortcut intent" }
        @Suppress("DEPRECATION")
        val label = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) ?: ""
        val uri = IntentUriSeparatorCheck(target).toString() // refused where it holds the rows' separator
        return ShortcutEntity(
            packageName = target.component?.packageName ?: target.`package` ?: "",
            className = target.component?.className,
            user = core.userCache.getSerialNumber(core.userCache.currentUser),
            shortcutId = uri.hashCode().toString(),
            launchIntents = uri,
            label = label,
            normalizedLabel = labels.normalize(label),
            timeStamp = System.currentTimeMillis(),
            type = TYPE_LEGACY
        ).also {
            @Suppress("DEPRECATION")
            (intent.getParcelableExtra<Bitmap>(Intent.EXTRA_SHORTCUT_ICON))?.let { bitmap ->
                it.icon = AdaptiveIconManager.bitmapToPng(bitmap)
            }
        }
    }

    /** Marks the row pinned by the user (or not). */
    /** A Sesame shortcut pinned with one of its actions: the action's intent starts it (action type 3). */
    fun fromSesameShortcut(shortcut: SesameShortcut, component: ComponentKey, action: ShortcutAction): ShortcutEntity =
        ShortcutEntity(
            packageName = component.packageName,
            className = component.className,
            user = core.userCache.getSerialNumber(component.user),
            shortcutId = shortcut.id ?: action.label,
            launchIntents = action.intent.toUri(0),
            label = shortcut.plainLabel ?: action.label,
            timeStamp = System.currentTimeMillis(),
            type = 3
        )

    fun setSecondaryFlag(entity: ShortcutEntity, pinned: Boolean) {
        entity.flags = if (pinned) entity.flags or PINNED else entity.flags and PINNED.inv()
    }

    /** [to] takes the place of [from]: its id, and the label and icon that the user chose. */
    fun copyFields(from: ShortcutEntity, to: ShortcutEntity) {
        to.id = from.id
        to.rank = from.rank
        to.usage = from.usage
        if (from.flags and CUSTOM_LABEL != 0) {
            to.originalLabel = to.label
            to.label = from.label
            to.normalizedLabel = from.normalizedLabel
            to.flags = to.flags or CUSTOM_LABEL
        }
        if (from.flags and CUSTOM_ICON != 0) {
            to.originalIcon = to.icon
            to.icon = from.icon
            to.flags = to.flags or CUSTOM_ICON
        }
    }

    /** The row's icon from [info]; a custom icon stays unless [force]. */
    fun applyIcon(entity: ShortcutEntity, info: ShortcutInfo3?, force: Boolean) {
        if (info == null || (!force && entity.flags and CUSTOM_ICON != 0)) return
        val drawable: Drawable = try {
            info.getIcon(core.iconManager.currentDensity)
        } catch (e: Exception) {
            null
        } ?: return
        entity.icon = AdaptiveIconManager.bitmapToPng(drawable.toBitmap())
    }

    /** The user's own label for the row; the shortcut's own is kept to go back to. */
    fun applyCustomLabel(entity: ShortcutEntity, label: String) {
        if (entity.flags and CUSTOM_LABEL == 0) entity.originalLabel = entity.label
        entity.label = label
        entity.normalizedLabel = labels.normalize(label)
        entity.flags = entity.flags or CUSTOM_LABEL
    }

    companion object {
        const val DYNAMIC = 2
        const val PINNED = 4
        const val CUSTOM_LABEL = 0x80
        const val CUSTOM_ICON = 0x100

        const val TYPE_LAUNCHER_API = 0
        const val TYPE_LEGACY = 2
    }
}
