/*
 * Represents an app's launchable activity as a launcher item. The base class keys the item by
 * package and user and binds its label while it is being built. Two nested subclasses supply the
 * icon, one from a LauncherActivityInfo and one from an ActivityInfo loaded through a
 * PackageManager. Both send the icon through adaptIcon, which badges it for the container's user
 * and keeps the unbadged drawable when badging returns null. onOpen throws
 * UnsupportedOperationException.
 */
package dralalio.launcher.shortcut

import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.ListItem
import app.launcher.ItemInfo
import app.launcher.ComponentKey
import app.launcher.EntryKey
import app.launcher.BlacklistEntry
import app.launcher.PackageUser

abstract class BaseModule(coreComponent: CoreComponent, val componentInfo: ComponentKey, label: CharSequence, appIndex: Int, private val iconFactory: IconBitmapFactory) : ItemInfo(coreComponent, PackageUser(componentInfo.packageName, componentInfo.user), EntryKey(appIndex, 5)) {
    init {
        // This runs while the base class is being built, before subclass properties such as
        // activityInfo are set, so the label has to arrive as a constructor argument.
        initLabels(appIndex, label)
    }

    override fun onOpen(component: LauncherComponent, view: View?, item: BlacklistEntry?, args: Bundle?) {
        throw UnsupportedOperationException()
    }

    protected fun adaptIcon(icon: Drawable): Drawable = iconFactory.badgeDrawable(icon, getContainer().user) ?: icon

    /**
     * servAppInfo is the app index handed down from the constructor, and the title is converted to
     * a String before binding.
     */
    fun initLabels(servAppInfo: Int, title: CharSequence) {
        bind(servAppInfo, title.toString(), "#", null, 0, ListItem.sharedInstance, 0, 0)
    }

    class LauncherActivityShortcut(coreComponent: CoreComponent, val activityInfo: LauncherActivityInfo, appIndex: Int, iconFactory: IconBitmapFactory) : BaseModule(coreComponent, ComponentKey(activityInfo), activityInfo.label, appIndex, iconFactory) {

        /**
         * The icon is loaded at the display's density so it matches the screen's resolution.
         */
        override fun createIcon(): Drawable = adaptIcon(activityInfo.getIcon(context.resources.displayMetrics.densityDpi))
    }

    /**
     * The key's user is taken from userCache.currentUser, and the label is loaded through the
     * given PackageManager.
     */
    class ActivityInfoShortcut(coreComponent: CoreComponent, private val activityInfo: ActivityInfo, private val packageManager: PackageManager, appIndex: Int, iconFactory: IconBitmapFactory) : BaseModule(coreComponent, ComponentKey(activityInfo.packageName, activityInfo.name, coreComponent.userCache.currentUser), activityInfo.loadLabel(packageManager), appIndex, iconFactory) {

        override fun createIcon(): Drawable = adaptIcon(activityInfo.loadIcon(packageManager))
    }
}
