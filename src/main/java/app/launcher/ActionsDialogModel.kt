package app.launcher

import android.graphics.Point
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.notification.NotificationItem2 as NotificationItem
import dralalio.launcher.notification.QuickReplyAction
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Model behind the actions dialog for one item: it holds the sorted list, the current quick-reply
 * action and the flag for the clear-all control.
 */
class ActionsDialogModel(
  val context: LauncherComponent,
  val args: ItemInfo,
  val anchor: Point,
  notificationItems: List<NotificationItem>,
  baseItems: List<BlacklistEntry>
) : DialogModel() {

  val actionsModel = SortedItemAdapter(context, baseItems)

  private val cache = context.draftHolder // the reply draft: the toolbar controller's clear() is the dragged row's
  private val notifications = context.notificationController

  val expandableLiveData = MutableLiveData<Boolean>(false)
  var notificationLiveData = MutableLiveData<QuickReplyAction>()
    private set

  /**
   * Set by tryExpand and never reset here; while it is true, refreshActions reloads only the
   * expanded reply, not the whole notification list.
   */
  private var expandedFlag = false

  /**
   * Runs in this order: the list refresh for apps, then the initial notifications, then
   * loadActions.
   */
  init {
    if (args is AppItem) {
      actionsModel.onDataChanged()
    }
    applyNotifications(notificationItems)
    loadActions()
  }

  private fun refreshActions() {
    if (expandedFlag) {
      // Looks up the tracked entry for the current reply's notification; if none exists the dialog
      // is dismissed.
      val entry = notificationLiveData.value?.let { notifications.findMatchingEntry(it.notification) }
      if (entry != null) {
        context.launch {
          var c: QuickReplyAction? = null
          // Loads the expanded content on Dispatchers.Default, then applies the result back in the
          // launching scope.
          val expandedContent = withContext(Dispatchers.Default) { entry.loadExpandedContent() }
          expandedContent.replyAction?.let { r ->
            actionsModel.addItem(NotificationItem(context, entry, expandedContent, -1, true, true))
            expandableLiveData.value = false
            c = r
          }
          // If no reply action came back, c stays null and the current reply is cleared.
          setNotification(c, false)
        }
      } else {
        context.toolbarController.dismissDialog()
      }
      return
    }
    context.launch {
      val c = notifications.fetchNotifications(context, args.getContainer())
      // If nothing was fetched but pinned items exist, the dialog closes instead of showing a
      // stale list.
      if (c.isEmpty() && actionsModel.hasPinnedItems()) {
        context.toolbarController.dismissDialog()
        return@launch
      }
      applyNotifications(c)
    }
  }

  private fun setNotification(c: QuickReplyAction?, z: Boolean) {
    if (z) {
      refreshCache()
    }
    notificationLiveData.value = c
  }

  private fun applyNotifications(notificationItems: List<NotificationItem>) {
    actionsModel.setPinnedItems(notificationItems)
    val isReplyEnabled = isReplyEnabled() && notificationItems.isNotEmpty()
    // Both conditions mean the list is not empty, so first() has an element; otherwise the reply
    // is null. When reply is not enabled, the draft cache is checked first.
    setNotification(if (notificationItems.size == 1 || isReplyEnabled) notificationItems.first().group.replyAction else null, !isReplyEnabled)

    // The clear-all control shows only if at least one notification is clearable and the feature
    // flag doesn't hide it.
    expandableLiveData.value =
      notificationItems.any { it.notification.isClearable() } && !FeatureFlags.isClearableHidden
    if (!SdkVersionFlags.isAtLeastAndroid10) {
      context.notificationController.handleNotificationRemoved(args.getContainer())
    }
  }

  // Clears the cache unless it holds a recent notification of this app
  private fun refreshCache() {
    val last = cache.lastNotification
    // The draft is kept only if it is under 600000 ms old and belongs to this app. For example, a
    // draft 300000 ms old is kept, and one 660000 ms old is cleared.
    if (!(last != null && System.currentTimeMillis() - last.timestamp < 600000L && args is AppItem && last.action == args.appInfo)) {
      cache.clear()
    }
  }

  private fun loadActions() {
    // Failures are logged, not thrown, so construction and refreshes carry on.
    try {
      notifications.getActiveTracker(args.getContainer())?.clearOthers()
    } catch (ex: Exception) {
      ex.logError()
    }
  }

  override fun onReset() {
    updateJob?.cancel()
    super.onReset()
  }

  fun dismissAllNotifications() {
    notifications
      .getActiveTracker(args.getContainer())
      ?.items
      ?.let { ArrayList(it) }
      ?.forEach { it.requestDismiss(context, false) }
  }

  private var updateJob: Job? = null

  /**
   * When instant is false, calls within 400 ms collapse into one refresh, because each call
   * cancels the pending job.
   */
  fun onNotificationsChanged(instant: Boolean) {
    updateJob?.cancel()
    if (instant) {
      refreshActions()
      loadActions()
    } else {
      updateJob =
        context.launch {
          delay(400L)
          refreshActions()
          loadActions()
          updateJob = null
        }
    }
  }

  fun tryExpand(qra: QuickReplyAction): Boolean {
    if (notificationLiveData.value != null) {
      return false
    }
    // The flag is set before refreshActions so that it takes the expanded branch.
    expandedFlag = true

    setNotification(qra, true)
    refreshActions()
    return true
  }

  fun isExpanded(): Boolean = notificationLiveData.value != null && expandedFlag

  private fun isReplyEnabled(): Boolean {
    return false
  }

  /** The presenter's names: the list, its clear-all button and whether it shows, the reply's focus, the anchor. */
  val adapter get() = actionsModel
  fun clearAll() = dismissAllNotifications()
  val themeLiveData get() = expandableLiveData
  val isFocusable get() = isExpanded()
  val screenPoint get() = anchor
  /**
   * Writes the same live data that themeLiveData exposes and that applyNotifications sets.
   */
  fun setActionButtonVisible(visible: Boolean) {
    expandableLiveData.value = visible
  }

  override fun createModel(host: DialogHost): BaseDialogPresenter<*> {
    return ActionsDialog(host, this)
  }

  companion object
}
