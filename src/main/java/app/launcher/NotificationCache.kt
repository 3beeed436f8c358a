/*
 * Opens an actions dialog for an app entry and remembers the last message typed for an app. A
 * view's on-screen centre, or an existing dialog's anchor, becomes the point where openAt starts a
 * coroutine on the host that loads shortcuts and then notifications before building an
 * ActionsDialogModel. The current dialog is whatever ActionsDialogModel the host's presenter
 * holds, so expand, scroll and dismiss do nothing when it holds none. The stored message keeps the
 * app's key and the time it was recorded until clear is called.
 */
package app.launcher

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationItem2
import dralalio.launcher.notification.QuickReplyAction
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.ResizableWidgetCell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationCache(private val host: LauncherComponent) {

  class LastNotification(
    val action: ComponentKey,
    val timestamp: Long,
    val message: CharSequence
  )

  var lastNotification: LastNotification? = null
    private set

  val dialog: ActionsDialogModel? get() = host.dialogPresenter.model as? ActionsDialogModel

  private fun openAt(appEntry: ItemInfo, point: Point) {
    // Throws IllegalArgumentException for entries that are not openable; openFromView checks this
    // first, but openFromDialog does not.
    require(appEntry.isOpenable)

    host.launch {
      val shortcuts = loadShortcuts(appEntry)
      val notifications = loadNotifications(appEntry)

      ActionsDialogModel(host, appEntry, point, notifications, shortcuts).also {
        // Only show the dialog while a home screen is tracked
        host.activityTracker.forEach { ref ->
          if (ref.get() !is HomeActivity) return@forEach
          host.dialogPresenter.show(it)
          host.uiController.refresh()
        }
      }
    }
  }

  suspend fun loadNotifications(appEntry: ItemInfo): List<NotificationItem2> {
    return host.notificationController.fetchNotifications(host, appEntry.getContainer())
  }

  fun clear() {
    lastNotification = null
  }

  fun openFromView(appEntry: ItemInfo, view: View): Boolean {
    if (!appEntry.isOpenable) return false

    val location = IntArray(2)
    view.getLocationOnScreen(location)

    // A view at (100, 200) that is 81 by 40 gives offsets of 40 (40.5 truncated) and 20, so the
    // point is (140, 220).
    val offsetX = (view.width / 2f).toInt()
    val offsetY = (view.height / 2f).toInt()

    val x = location[0] + offsetX
    val y = location[1] + offsetY

    openAt(appEntry, Point(x, y))
    return true
  }

  fun recordNotification(model: ActionsDialogModel, message: CharSequence?) {
    // A null or empty message leaves the earlier record in place instead of clearing it.
    if (message.isNullOrEmpty()) return

    val appEntry = model.args
    if (appEntry is AppItem) {
      lastNotification = LastNotification(appEntry.appInfo, System.currentTimeMillis(), message)
    }
  }

  /** The reply typed and not sent is kept for the app. */
  fun setInputText(model: ActionsDialogModel, text: CharSequence?) = recordNotification(model, text)

  fun showMessage(action: QuickReplyAction, message: CharSequence) {
    tryExpandDialog(action)

    host.activityTracker.forEach { ref ->
      val activity = ref.get() as? HomeActivity ?: return@forEach
      activity.getOverlayController().showMessage(message)
    }
  }

  fun tryExpandDialog(action: QuickReplyAction): Boolean {
    // Returns false when the presenter holds no ActionsDialogModel.
    return dialog?.tryExpand(action) ?: return false
  }

  fun openFromDialog(model: ActionsDialogModel) {
    openAt(model.args, model.anchor)
  }

  fun scrollDialogTo(index: Int) {
    dialog?.actionsModel?.hl5YxW7VyAv7X51XUSM(index)
  }

  fun hasDialog() = dialog != null

  fun dismissDialog(): Boolean {
    if (!hasDialog()) return false

    host.dialogPresenter.setVisible(false)
    return true
  }

  suspend fun loadShortcuts(appEntry: ItemInfo): List<BlacklistEntry> {
    return withContext(Dispatchers.IO) {
      // Each shortcut keeps its list position as its index, and widget cells get a widget row
      // instead of an app row.
      host.shortcutManager.shortcutsFor(appEntry).mapIndexed { index, item ->
        when (item) {
          is ResizableWidgetCell -> WidgetListItem(host, appEntry, item, index)
          else -> AppListItem(host, item, index)
        }
      }
    }
  }

  companion object
}
