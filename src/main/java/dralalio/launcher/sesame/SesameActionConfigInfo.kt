/*
 * Turns one non-open action of a Sesame shortcut into a launcher item that can be opened directly.
 * The constructor builds the item's key from the action's category, checks the category and binds
 * the label. Opening either asks for the call permission or starts the action's own intent. The
 * package comes from the shortcut, or a fixed package name when the shortcut has none.
 */
package dralalio.launcher.sesame

import android.Manifest
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.launcher.EntryKey
import app.launcher.ItemInfo
import app.launcher.BlacklistEntry
import app.launcher.PackageUser
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.launch
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * The key's index is the category's hashCode, so it depends only on the category; two shortcuts'
 * actions with the same category get equal indices.
 */
class SesameActionConfigInfo(
    core: CoreComponent,
    val shortcut: SesameShortcut,
    val action: ShortcutAction
) : ItemInfo(
    core,
    PackageUser(shortcut.packageName ?: "ninja.sesame.app.edge", core.userCache.currentUser),
    EntryKey(action.category.hashCode(), 4)
) {
    init {
        // Throws IllegalArgumentException for an "open" action, so construction fails before any
        // label is bound.
        require(action.category != "open")
        bindLabel(
            action.category.hashCode()
        )
    }

    /**
     * The item's text is the action's label, or an empty string when the label is null.
     */
    fun bindLabel(entryIndex: Int) {
        val customLabel = action.label
        bind(
            entryIndex,
            customLabel ?: "",
            "#",
            null,
            0,
            ListItem.sharedInstance,
            0,
            0
        )
    }

    override fun createIcon(): Drawable {
        return IconResolver.createActionIcon(app, action.category, shortcut.packageName)
    }

    override fun onOpen(launcher: LauncherComponent, view: View?, listItem: BlacklistEntry?, options: Bundle?) {
        val permissionManager = launcher.permissionManager

        // The permission check applies only from Marshmallow up to, but not including, Nougat MR1;
        // on all other SDK levels the intent is started directly.
        if (action.category == "call" &&
            !SdkVersionFlags.isAtLeastNougatMr1 &&
            SdkVersionFlags.isAtLeastMarshmallow &&
            !permissionManager.hasPermission(Manifest.permission.CALL_PHONE) &&
            permissionManager.hasTelephony()
        ) {
            // CALL_PHONE is missing on a device with telephony: ask for it instead of opening the action.
            launcher.launch { permissionManager.requestPermission(Manifest.permission.CALL_PHONE) }
            return
        }

        // These changes are made to the action's own intent object, so they stay on it after each
        // open; the flags assignment replaces any flags the intent already had.
        action.intent.addCategory(Intent.CATEGORY_LAUNCHER)
        action.intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        launcher.context.startActivity(action.intent)
    }

    /**
     * Pinning is offered only from Oreo onward.
     */
    override fun canPin(): Boolean {
        return SdkVersionFlags.isAtLeastOreo
    }
}
