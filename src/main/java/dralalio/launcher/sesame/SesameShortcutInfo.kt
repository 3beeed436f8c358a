/*
 * Shows one Sesame shortcut as a launcher list item, keyed by the caller's entry index. The
 * shortcut's type picks both the app label and the icon. Suggestions get a blank icon. QuickSearch
 * shortcuts with a package try an icon stored in the item database. All other cases get a
 * contact-style drawable badged for the current user. Opening pins the shortcut with its first
 * action, and getActions exposes only the message, email and call actions.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.launcher.EntryKey
import app.launcher.IconDrawable
import app.launcher.ItemInfo
import app.launcher.BlacklistEntry
import app.launcher.PackageUser
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.LauncherShortcuts
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class SesameShortcutInfo(
    core: CoreComponent,
    val shortcut: SesameShortcut,
    entryIndex: Int,
    private val iconDecorator: IconBitmapFactory
) : ItemInfo(
    core,
    PackageUser(shortcut.packageName ?: "ninja.sesame.app.edge", core.userCache.currentUser),
    EntryKey(entryIndex, 3)
) {
    /**
     * Computed once during construction by a database query; null for appComponent and suggestion
     * types, and also when no stored entry matches the package and user serial.
     */
    val appLabel = if (shortcut.type == "appComponent" ||
        shortcut.type == "suggestion") {
        null
    } else {
        // Name of the installed app that owns the shortcut's package.
        core.database.itemDao()
            .findEntries(shortcut.packageName, core.userCache.getSerialNumber(core.userCache.currentUser))
            .firstOrNull()
            ?.name
    }

    init {
        bindLabel(entryIndex)
    }

    /**
     * Checks run in order: suggestion, then quickSearch with a stored icon, then the contact
     * drawable used for every other case.
     */
    override fun createIcon(): Drawable {

        if (shortcut.type == "suggestion") {
            return IconDrawable(context)
        }

        if (shortcut.type == "quickSearch") {
            // QuickSearch shortcuts with a packageName use the app icon when one is stored.
            val packageName = shortcut.packageName
            if (packageName != null) {
                val componentName = shortcut.componentName
                val className = if (componentName != null) {
                    // A string that is not in package/class form unflattens to null, which leaves
                    // the class name null.
                    ComponentName.unflattenFromString(componentName)?.className
                } else {
                    null
                }

                val serial = app.userCache.getSerialNumber(app.userCache.currentUser)
                // With a class name, the exact blob is tried first; when it is missing or there is
                // no class, the first stored entry for the package supplies the bytes.
                val iconBytes = className?.let { app.database.itemDao().getBlob(packageName, it, serial) }
                    ?: app.database.itemDao().findEntries(packageName, serial).firstOrNull()?.content

                if (iconBytes != null) {
                    // A failed decode returns null and falls through to the contact drawable.
                    AdaptiveIconManager.decodeBitmapDrawable(iconBytes)?.let { return it }
                }
                // Nothing found; fall through to the default icon.
            }
        }

        val rawSquareIcon = IconResolver.createContactDrawable(
            app,
            shortcut.iconUri?.let { android.net.Uri.parse(it) },
            shortcut.plainLabel,
            shortcut.packageName
        )
        // Falls back to the unbadged drawable when badging returns null.
        return iconDecorator.badgeDrawable(rawSquareIcon, getContainer().user) ?: rawSquareIcon
    }

    override fun onOpen(launcher: LauncherComponent, view: View?, listItem: BlacklistEntry?, options: Bundle?) {
        // first() throws NoSuchElementException when the shortcut has no actions.
        launcher.shortcutManager.pinSesameShortcut(shortcut, shortcut.actions.first())
    }

    override fun canPin(): Boolean {
        return true
    }

    fun bindLabel(entryIndex: Int) {
        bind(
            entryIndex,
            shortcut.plainLabel,
            "#",
            null,
            0,
            ListItem.sharedInstance,
            0,
            0
        )
    }

    /**
     * Keeps the actions' order and drops every category other than sms, email and call, including
     * "open".
     */
    fun getActions(): List<ShortcutAction> {
        return shortcut.actions.filter { action ->
            action.category == "sms" ||
                action.category == "email" ||
                action.category == "call"
        }
    }

    companion object
}
