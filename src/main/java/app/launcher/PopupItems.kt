package app.launcher

import android.content.Context
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.BaseActivity

/** The long-press popup's row of a shortcut of the app, in the order the app gives. */
open class AppListItem(launcher: LauncherComponent, item: ItemInfo, index: Int) : AppRow(launcher, 0, item), ItemActionListener {
    override val priority = index
}

/** The popup's row of a widget that the app offers. */
class WidgetListItem(launcher: LauncherComponent, app: ItemInfo, item: ItemInfo, index: Int) : AppListItem(launcher, item, index)

/** What the popup shows when the app has neither notifications nor shortcuts. */
class EmptyItem(launcher: LauncherComponent) : BlacklistEntry(launcher, 1), ItemActionListener {
    override val category get() = ItemCategory.EMPTY
}

/** The popup presenter's names for what it reaches through its activity. */
val BaseActivity.draftHolder get() = appComponent.draftHolder
val BaseActivity.presenterSettings get() = appComponent.favoritesLayout
val BaseActivity.notificationManager get() = appComponent.notificationController
val BaseActivity.touchInterceptor get() = appComponent.activityEventHub
val BaseActivity.context: Context get() = this

typealias PresenterSettings = FavoritesLayout
typealias DimensionUtils = AttributeUtils

object DimenUtils {
    fun toPixelSize(value: Float) = (value + 0.5f).toInt()
}

/** The popup's swipe: a row swiped away is handed to its adapter ([ItemMoveListener.onItemMoved]). */
@Suppress("FunctionName")
fun ItemSpacingDecoration(dragDirs: Int, swipeDirs: Int, listener: ItemMoveListener) = ItemMoveCallback(listener)

val ItemInfo.title: CharSequence get() = getTitle()
