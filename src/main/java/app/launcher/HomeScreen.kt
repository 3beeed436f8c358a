/*
 * Keeps the home page's rows (provider rows, the glance/clock row, an optional widget preview, a
 * media player row and hint rows) in one list sorted by HsiComparator, along with the floating
 * button's image and its tap and swipe actions. Every lookup and insert into that list uses a
 * binary search, so the list must stay in comparator order. The adapter or manager is notified
 * only while isInManager. Listener callbacks for feeds, section items, notifications, the media
 * session, preferences and hints all feed into updateHsi and upsertHsi. The constructor reads
 * preferences, builds the list and registers listeners, then resolves the button actions on IO in
 * a coroutine; detach unregisters most of those listeners.
 */
package app.launcher

import androidx.core.content.ContextCompat
import dralalio.launcher.core.CoreComponent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.MediaSessionTracker.ActiveSession
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.util.GoogleSearchLauncher
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.ResizableWidgetCell
import dralalio.launcher.widget.WidgetPreviewHsi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * HomeScreen keeps the sorted list of home items (clock, widget, media player, hints and
 * the items of each provider) and the FAB actions in sync with the preferences.
 */
class HomeScreen(
  private val app: LauncherComponent,
  private val itemAdapter: ItemAdapter,
) : AbstractLauncherItem(app, PageType.HOME, arrayOf(4, 6, 9, 1, 7), null),
  ClockSettings.ClockListener,
  SingletonFeed.Listener,
  AtAGlanceController.AtAGlanceListener,
  OnSharedPreferenceChangeListener,
  Analytics.Listener,
  ShortcutResolver,
  DataListener,
  NotificationManager.NotificationManagerListener
{
  // Mirrors the stored preference. matches() reads it, and setMostUsedTutorialFlag is what changes
  // it.
  private var showMostUsedTutorial = false
  // Defines the order of itemList. indexOfHsi's binary search is only correct while the list stays
  // sorted by this comparator.
  private val comparator = HsiComparator()
  private val providers: MutableList<BaseItemAdapter>
  // Null while the GOOGLE_BUTTON preference is off. It is rebuilt whenever the tap action or the
  // icon preferences change.
  var fabHsi: FabImage? = null
  override val settings: FabImage? get() = fabHsi
  // The preview row currently in itemList for the favorites feed item. It is null when there is no
  // preview; the media player logic compares its container title with the session package.
  private var activeWidget: WidgetPreviewHsi? = null
  private val notificationManager = app.notificationController
  private val preferences = app.preferences
  // Change this only through setMediaHsi, so that releasing the old row and updating the list
  // happen together.
  private var mediaHsi: MediaHsi? = null
  // Null until the init coroutine resolves it, and also null when no id is stored for the key.
  internal var fabTapAction: ItemInfo? = null
  internal var fabSwipeAction: ItemInfo? = null
  private val fabEnabled = true
  // The last glance row built by rebuildClockHsi. scrollToAtAGlance finds it in the list by
  // equality.
  private var clockHsi: ClockWidgetItem? = null
  private var showMediaPlayer = false
  private var showClock = false
  private var showCalendar = false
  private var swapClockWithWidget = false  // Swap clock with the widget

  // Controllers for each home screen section
  private val clockController = ClockController(app, this)
  private val calendarController = CalendarController(app, this)
  private val appsController = AppsController(app, this)
  private val widgetsController = ContextualSection(app, this)

  private var hideDesktopLabels = false
  // Stays false until populateHsiList has built the list. Until then upsertHsi, refreshItems and
  // the three-list onItemsChanged return without doing anything.
  private var attached = false

  init {
    showMostUsedTutorial = preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true)
    // Order matters here: findHomeInfoHsi and populateHsiList both take the row from the first
    // provider whose createView returns non-null.
    providers = mutableListOf(appsController, widgetsController, clockController, calendarController)
    showClock = app.preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
    showCalendar = app.preferences.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
    swapClockWithWidget = app.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
    // Built while fabTapAction is still null. With icon type 1 and a customizable button, it shows
    // the null-action icon until the coroutine below rebuilds it.
    fabHsi = createFabHsi()
    showMediaPlayer = preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
    // Runs before populateHsiList so that rows built there already get the hide-labels flag.
    updateHideLabels(false)
    app.controller.addListener(this)
    app.shareModel.favoritesFeed.addListener(this)
    populateHsiList()
    attached = true
    app.notificationController.addListener(this)
    app.ratingPrompt.addListener(this)
    app.drawerController.addListener(this) // the glance row's event, battery and weather (nothing registered it)
    preferences.registerOnSharedPreferenceChangeListener(this)
    app.analytics.setHost(this)
    attach()
    // Resolves the tap action first, then rebuilds the button image and reapplies the theme. The
    // swipe action falls back to PlaceholderItem(app, 2) when no id is stored.
    scope.launch {
      val t = getFabAction("dralalio.launcher.key.FAB_TAP_ACTION")
      fabTapAction = t
      fabHsi = createFabHsi()
      app.themeHelper.applyState(this@HomeScreen)
      val s = getFabAction("dralalio.launcher.key.FAB_SWIPE_ACTION")
      fabSwipeAction = s ?: PlaceholderItem(app, 2)
    }
    appsController.register()
  }

  // Sorts by type ordinal first and by index within a type. For example, type ordinals 1 and 3
  // give a negative result, so the first comes first; equal types with indexes 5 and 2 give 3, so
  // the second comes first.
  class HsiComparator: Comparator<BlacklistEntry> {
    override fun compare(first: BlacklistEntry, second: BlacklistEntry): Int {
      val r = first.type().ordinal - second.type().ordinal
      if (r == 0) return first.index() - second.index()
      return r
    }
  }

  // Rereads the preference. With refresh, it pushes the flag onto every AppRow and redraws
  // everything while in the manager.
  fun updateHideLabels(refresh: Boolean) {
    hideDesktopLabels = preferences.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
    if (refresh) {
      for (hsi in itemList) {
        (hsi as? AppRow)?.setHideLabels(hideDesktopLabels)
      }
      if (isInManager) {
        manager.notifyAllItemsChanged()
      }
    }
  }

  // A row that binarySearch does not find is inserted at its insertion point; for example, a
  // result of -3 inserts at 2. A row that is found is replaced when show is true and removed when
  // it is false. Only the sort key (type, index) decides which row counts as the same one.
  private fun updateHsi(hsi: BlacklistEntry?, show: Boolean) {
    if (hsi == null) throw RuntimeException()
    val dragging = isInManager
    val position = indexOfHsi(hsi, itemList)
    if (position < 0) {
      val insertAt = (if (position < 0) -position - 1 else position)
      itemList.add(insertAt, hsi)
      if (dragging) itemAdapter.notifyItemInserted(insertAt)
    } else {
      if (show) {
        itemList[position] = hsi
        if (dragging) itemAdapter.notifyItemChanged(position)
      } else {
        itemList.removeAt(position)
        if (dragging) itemAdapter.notifyItemRemoved(position)
      }
    }
  }

  // Finds the existing AppRow for the item with a linear scan by entry, and asks the providers for
  // its new row. If no provider builds one, the old row is removed; if there was no old row, the
  // new one is inserted; otherwise the row is replaced or moved. The return value is true when the
  // list changed.
  private fun upsertHsi(item: ItemInfo): Boolean {
    if (!attached) return false
    val dragging = isInManager
    var oldPosition = 0
    var old: AppRow? = null
    val new = findHomeInfoHsi(item)
    for (hsi in itemList) {
      if (hsi is AppRow) {
        if (hsi.entry == item) {
          old = hsi
          break
        }
      }
      oldPosition++
    }
    if (new == null) {
      if (old != null) {
        itemList.removeAt(oldPosition)
        if (dragging) itemAdapter.notifyItemRemoved(oldPosition)
        return true
      }
      return false
    }
    // new != null
    val newPosition = indexOfHsi(new, itemList)
    // Computed while the old row is still in the list, so the index may need correcting after the
    // removal below.
    var insertAt = (if (newPosition < 0) -newPosition - 1 else newPosition)
    if (old == null) {
      itemList.add(insertAt, new)
      if (dragging) itemAdapter.notifyItemInserted(insertAt)
      return true
    }
    // The new row sorts into the old row's slot, so it is replaced in place with no move.
    if (oldPosition == insertAt) {
      itemList[oldPosition] = new
      if (dragging) itemAdapter.notifyItemChanged(oldPosition)
      return true
    }
    val comparison = comparator.compare(old, new)
    itemList.removeAt(oldPosition)
    // When the old row sorts before the new one, removing it shifts later positions left by one.
    // For example, old at 1 and insertion point 4 gives a final index of 3.
    if (comparison < 0) insertAt -= 1
    itemList.add(insertAt, new)
    if (dragging) manager.onItemMoved(oldPosition, insertAt)
    return true
  }

  private fun showMostUsedTutorialIfNeeded() {
    if (showMostUsedTutorial) {
      app.analytics.refresh(Choice.MOST_USED_EXPLANATION, this)
    }
  }

  // A null item removes the current preview, clears the swap preference (which reaches
  // onSwapClockChanged through the preference listener), and refreshes the media player if the
  // preview's title matches the active session package. A non-null item must be a
  // ResizableWidgetCell, otherwise the cast throws.
  private fun updateFabItem(item: ItemInfo?) {
    if (item == null) {
      val widget = activeWidget
      if (widget != null) {
        updateHsi(widget, false)
        activeWidget = null
        if (swapClockWithWidget) {
          val editor = app.preferences.edit()
          editor.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
          editor.apply()
        }
        val notifications = NotificationListener.getInstance()
        val packageName = if (notifications != null) {
          notifications.controller.activeSession?.controller?.packageName
        } else null
        if (widget.entry.getContainerTitle() == packageName) {
          refreshMediaPlayer()
        }
      }
    } else {
      val widget = WidgetPreviewHsi(
        app,
        item as ResizableWidgetCell,
        if (swapClockWithWidget) {
          // When the clock is swapped, the preview takes the layout's current clock row count;
          // otherwise it gets 0.
          app.favoritesLayout.clockRows()
        } else 0
      )
      val media = mediaHsi
      updateHsi(widget, true)
      activeWidget = widget
      // While a preview for the same package is shown, the media player row is dropped, because
      // onMediaControllerChanged also refuses to build it in that case.
      if (media != null && widget.entry.getContainerTitle() == media.getPackageName()) {
        setMediaHsi(null)
      }
    }
  }

  // Lets the apps and calendar controllers react to the area before rows are re-run through
  // upsertHsi. For any area other than 6, pinned feed items are added to the set as well.
  private fun refreshItems(targetAreaPosition: Int, extraItems: MutableSet<ItemInfo>) {
    if (!attached) return

    appsController.onAreaChanged(targetAreaPosition)
    calendarController.onAreaChanged(targetAreaPosition)

    if (targetAreaPosition != 6) {
      extraItems.addAll(app.shareModel.pinnedFeed.items)
    }
    updateItems(extraItems)
    return
  }

  fun refreshFabFromSettings() {
    updateFabItem(app.shareModel.favoritesFeed.current)
  }

  // If the media player is turned off, the row is removed. No session removes the row. The same
  // session id, read through getColorScheme, only rebinds the existing row to the new
  // notification. Any other session gets a fresh MediaHsi, unless the active preview's package
  // matches, in which case the row is removed.
  private fun onMediaControllerChanged(session: ActiveSession?) {
    val media = mediaHsi
    if (!showMediaPlayer) {
      setMediaHsi(null)
    } else if (session == null) {
      if (media != null) setMediaHsi(null)
      else { /* we don't create an empty media player widget */ }
    } else if (media != null && media.getColorScheme() == session.id) {
      media.bindHost(session.notification)
    } else {
      val widget = activeWidget
      val next = if (
        widget != null &&
        (widget.entry.getContainerTitle() == session.controller.packageName)
      ) null else MediaHsi(app, session)
      setMediaHsi(next)
    }
  }

  // Returns the index when found, otherwise -(insertion point) - 1, as Collections.binarySearch
  // does.
  private fun indexOfHsi(hsi: BlacklistEntry, list: List<BlacklistEntry>): Int =
    Collections.binarySearch(list, hsi, comparator)

  private fun refreshMediaPlayer() {
    val notifications = NotificationListener.getInstance()
    onMediaControllerChanged(notifications?.controller?.activeSession)
  }

  /* the first provider that knows the item builds its hsi */
  private fun findHomeInfoHsi(item: ItemInfo): AppRow? {
    for (provider in providers) {
      val hsi = provider.createView(item)
      if (hsi != null) {
        // Rows are decorated by the notification manager and then given the labels flag, the same
        // steps populateHsiList takes, so both paths produce alike rows.
        val decorated = notificationManager.decorateRow(app, hsi)
        if (hideDesktopLabels) decorated.setHideLabels(true)
        return decorated
      }
    }
    return null
  }

  fun isSwapClockWithWidget(): Boolean = swapClockWithWidget

  /** Brings the clock, moved by the widget's resize, into view. */
  fun showClockTutorial() = scrollToAtAGlance()

  fun getCalendarController(): CalendarController = calendarController

  // Removes the current glance row, rereads the flag and recomputes the clock rows. When swapped,
  // the count is the current clock rows minus the widget's rows, coerced; for example, 4 and 2
  // give coerceRows(2). Otherwise it is the layout default. After saving, both the glance row and
  // the preview are rebuilt.
  private fun onSwapClockChanged() {
    clockHsi?.let { updateHsi(it, false) }
    swapClockWithWidget = app.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
    val controller = app.favoritesLayout
    val hours = if (swapClockWithWidget) {
      // A null current item counts as 0 widget rows. A current item that is not a
      // ResizableWidgetCell makes the cast throw.
      val widget = app.shareModel.favoritesFeed.current as ResizableWidgetCell?
      val widgetHours = widget?.getRow() ?: 0
      controller.coerceRows(controller.clockRows() - widgetHours)
    } else {
      controller.defaultClockRows()
    }
    controller.setClockRows(hours)
    controller.save()
    rebuildClockHsi()
    refreshFabFromSettings()
    scope.launch {
      // The scroll-to-top event is emitted 100 ms later, not straight away.
      delay(100)
      app.activityEventHub.launchActivity.tryEmit(StatusBarAction.SMOOTH_SCROLL_TO_TOP)
    }
  }

  // Does nothing when the row is unchanged, so two nulls never touch the list. Otherwise it
  // releases the old row, then inserts or replaces the new one, or removes the old one when the
  // new one is null.
  private fun setMediaHsi(n: MediaHsi?) {
    val media = mediaHsi
    if (media == n) return
    media?.release()
    if (n != null) {
      updateHsi(n, true)
    } else {
      updateHsi(media, false)
    }
    mediaHsi = n
    app.navigationHelper.sendEnabled(n != null) // Kustom's media-player variable
  }

  override fun onTimeChanged(time: Long) {
    // Time ticks only rebind the glance row while isInManager.
    if (isInManager) {
      refreshAtAGlance()
    }
  }

  /** The glance row is bound again: the time, the next event and the battery change under it. */
  private fun refreshAtAGlance() {
    // Passing the existing row with show true replaces it at its own position and notifies a
    // change, which makes the adapter bind it again.
    clockHsi?.let { updateHsi(it, true) }
  }

  private fun reloadClockSettings() {
    showClock = app.preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
    showCalendar = app.preferences.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
    rebuildClockHsi()
  }

  // Persists the flag with an asynchronous apply. Once it is false, matches() stops offering the
  // most-used hint.
  private fun setMostUsedTutorialFlag(show: Boolean) {
    showMostUsedTutorial = show
    val edit = preferences.edit()
    edit.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", show)
    edit.apply()
  }

  // Linear search by equality against clockHsi. The error is reported only when the list has rows
  // but the glance row is missing.
  private fun scrollToAtAGlance() {
    val itemCount = itemList.size
    for (i in 0 until itemCount) {
      if (itemList[i] == clockHsi) {
        manager.scrollTo(i)
        return
      }
    }
    if (itemList.isNotEmpty()) ErrorReporter.report(RuntimeException("AtAGlanceHsi not found, hsiList: $itemList"))
  }

  /* applies the items and shows the most-used hint when due */
  fun updateItems(extraItems: Collection<ItemInfo>) {
    applyItems(extraItems)
    showMostUsedTutorialIfNeeded()
    return
  }

  private fun applyItems(extraItems: Collection<ItemInfo>) {
    // The Boolean returned by upsertHsi is ignored; items that no provider knows and that have no
    // existing row are simply skipped.
    extraItems.forEach { upsertHsi(it) }
    return
  }

  fun updateVisibility(hsi: BlacklistEntry, show: Boolean) {
    updateHsi(hsi, show)
    showMostUsedTutorialIfNeeded()
  }

  override fun onChanged() = refreshAtAGlance()

  override fun onChanged(key: PackageUser, active: Boolean) = replaceMatchingItems(mutableListOf(key))

  // Does nothing when there is no preview or it is not in the list.
  fun scrollToWidget() {
    if (activeWidget != null) {
      val itemCount = itemList.size
      for (i in 0 until itemCount) {
        if (itemList[i] == activeWidget) {
          manager.scrollTo(i)
          return
        }
      }
    }
  }

  // A partial update passes payload 2 so the adapter can rebind part of the row. A row missing
  // from the list is ignored.
  fun onMediaHsiUpdated(media: MediaHsi, partial: Boolean) {
    val position = indexOfHsi(media, itemList)
    if (position < 0) return
    if (partial) {
      itemAdapter.notifyItemChanged(position, 2)
    } else {
      itemAdapter.notifyItemChanged(position)
    }
  }

  // Builds provider rows by appending in provider order and skips any item that already has an
  // AppRow. The scan covers only rows that existed before this provider's items were added. Hints,
  // the glance row and the preview are then placed through binary search.
  private fun populateHsiList() {
    items = ArrayList()

    for (provider in providers) {
      val itemCount = itemList.size
      for (item in provider.getItems()) {
        var i = 0
        while (i < itemCount) {
          val hsi = itemList[i]
          if (hsi is AppRow && hsi.entry == item) break
          i++
        }
        if (i == itemCount) {
          val created = provider.createView(item)
          if (created != null) {
            val nItem = notificationManager.decorateRow(app, created)
            if (hideDesktopLabels) nItem.setHideLabels(true)
            itemList.add(nItem)
          }
        }
      }
    }

    showMostUsedTutorialIfNeeded()

    val hints = app.analytics.activeHints()
    for (hint in hints) {
      onHintAdded(hint)
    }

    rebuildClockHsi()
    refreshFabFromSettings()
  }


  // require throws IllegalArgumentException for any other choice. The result is true only when the
  // flag is set, the pinned feed is non-empty and a MOST_USED row is present.
  override fun matches(action: Choice): Boolean {
    require(action == Choice.MOST_USED_EXPLANATION)
    return if (
      !showMostUsedTutorial ||
      app.shareModel.pinnedFeed.items.isEmpty()
    ) false else !itemList.none {
      it.type() == ClockType.MOST_USED
    }
  }

  // Reverses the registrations made in init for the favorites feed, rating prompt, drawer
  // controller, preferences, controller and the analytics host.
  override fun detach() {
    super.detach()
    app.shareModel.favoritesFeed.removeListener(this)
    app.ratingPrompt.removeListener(this)
    app.drawerController.removeListener(this)
    preferences.unregisterOnSharedPreferenceChangeListener(this)
    app.controller.removeListener(this)
    app.analytics.setHost(null)
  }

  fun isPersistent(): Boolean = true
  /** The home page stays loaded and listening while another page shows: it is never detached. */
  override val isAllowed: Boolean get() = !isPersistent()
  /** The home page stays under the app list: its scrollbar shows the list's letters and opens it. */
  override fun canExpand() = isPersistent()
  fun isFabEnabled(): Boolean = fabEnabled
  override fun canBeRemoved(): Boolean {
    return true
  }

  override fun onLayoutChanged(layout: FavoritesLayout) {
    super.onLayoutChanged(layout)
    rebuildClockHsi()
    refreshFabFromSettings()
  }

  // Builds the hint row for the most-used explanation. Tapping it clears the flag for good.
  override fun resolve(action: Choice, host: ActionRow.ItemHost): ActionRow {
    require(action == Choice.MOST_USED_EXPLANATION)
    return ActionRow(
      host, 2131821151,
      iconRes = 2131230903,
      onClick = { _, _ -> setMostUsedTutorialFlag(false) }
    )
  }

  // The entry's second part resolves the row for its choice, and that row is then shown through
  // updateVisibility.
  override fun onHintAdded(entry: PairHolder) {
    val host = ActionRow.ItemHost(app, entry)
    updateVisibility(entry.second.resolve(entry.first, host), true)
  }

  // With a customizable button, a tap opens the resolved tap action and does nothing while it is
  // still null. Otherwise it launches search.
  override fun onFocus(view: View) {
    if (FeatureFlags.isFabCustomizable()) {
      val tapAction = fabTapAction
      if (tapAction != null) {
        tapAction.onOpen(app, view)
      }
    } else {
      GoogleSearchLauncher.launchGoogleSearch(context)
    }
  }

  // Opens the swipe action, or the assistant when the button is not customizable. It always
  // returns true, so the long press is consumed.
  override fun onLongClick(v: View): Boolean {
    if (FeatureFlags.isFabCustomizable()) {
      val swipe = fabSwipeAction
      if (swipe != null) {
        swipe.onOpen(app, v)
      }
    } else {
      GoogleSearchLauncher.openGoogleAssistant(context)
    }
    return true
  }

  // With a customizable button, this asks the manager to edit the tap action key; otherwise it
  // starts a voice command.
  override fun onMenuClick(view: View) {
    if (FeatureFlags.isFabCustomizable()) {
      manager.onFabKeyChanged("dralalio.launcher.key.FAB_TAP_ACTION")
    } else {
      GoogleSearchLauncher.startVoiceCommand(context)
    }
  }

  override fun onSessionChanged(session: ActiveSession?) = onMediaControllerChanged(session)

  override fun onItemsChanged(
    area: Int,
    added: List<ItemInfo>,
    removed: List<ItemInfo>,
    before: Collection<ItemInfo>,
    after: Collection<ItemInfo>,
  ) {
    super.onItemsChanged(area, added, removed, before, after)
    // Added and removed items are collected into one set, and each of them is re-run through
    // upsertHsi.
    val extraItems = mutableSetOf<ItemInfo>()
    extraItems.addAll(added)
    extraItems.addAll(removed)
    refreshItems(area, extraItems)
  }

  override fun onItemsChanged(all: List<ItemInfo>, changed: List<ItemInfo>, removed: List<ItemInfo>) {
    if (!attached) return
    // Changed items redraw the whole list. Removed items are passed to every provider before they,
    // together with the pinned items, are re-run through upsertHsi.
    if (isInManager && changed.isNotEmpty()) {
      manager.notifyAllItemsChanged()
    }
    if (removed.isNotEmpty()) {
      for (provider in providers) {
        provider.onItemsRemoved(removed)
      }
      val items = LinkedHashSet<ItemInfo>()
      items.addAll(removed)
      items.addAll(app.shareModel.pinnedFeed.items)
      updateItems(items)
    }
  }

  override fun onItemInserted(area: Int, item: ItemInfo): Unit {
    super.onItemInserted(area, item)
    val extraItems = mutableSetOf<ItemInfo>()
    // The whole section's items plus the inserted one are re-evaluated. A missing section
    // contributes nothing.
    extraItems.addAll((app.shareModel.sections[area]?.items ?: emptyList()))
    extraItems.add(item)
    return refreshItems(area, extraItems)
  }

  override fun onItemRemoved(area: Int, item: ItemInfo): Unit {
    super.onItemRemoved(area, item)
    val extraItems = mutableSetOf<ItemInfo>()
    // The removed item is included so that upsertHsi can drop its row when no provider builds one
    // any more.
    extraItems.addAll((app.shareModel.sections[area]?.items ?: emptyList()))
    extraItems.add(item)
    return refreshItems(area, extraItems)
  }

  override fun onFeedChanged(area: Int, fromHost: ItemInfo?, toHost: ItemInfo?): Unit {
    // Only area 5 drives the widget preview.
    if (area != 5) return
    updateFabItem(toHost)
  }

  override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String) {
    // Tap action changes resolve off the main thread and then rebuild the image. Swipe action
    // changes only store the result. Icon changes rebuild the image at once. Media, swap and clock
    // keys go to their refresh paths, and any other key is ignored.
    when (key) {
      "dralalio.launcher.key.FAB_TAP_ACTION" -> {
        scope.launch {
          val s = getFabAction(key)
          fabTapAction = s
          fabHsi = createFabHsi()
          app.themeHelper.applyState(this@HomeScreen)
        }
      }
      "dralalio.launcher.key.FAB_SWIPE_ACTION" -> {
        scope.launch {
          val s = getFabAction(key)
          fabSwipeAction = s
        }
      }
      "dralalio.launcher.key.GOOGLE_BUTTON",
      "dralalio.launcher.key.FAB_ICON_TYPE" -> {
        fabHsi = createFabHsi()
        app.themeHelper.applyState(this)
      }
      "dralalio.launcher.key.SHOW_MEDIA_PLAYER" -> {
        showMediaPlayer = prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
        refreshMediaPlayer()
      }
      "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET" -> {
        onSwapClockChanged()
      }
      "dralalio.launcher.key.SHOW_CLOCK",
      "dralalio.launcher.key.SHOW_CALENDAR" -> {
        reloadClockSettings()
      }
    }
  }

  /* resolves the item saved under the given key, or null when none is set */
  internal suspend fun getFabAction(key: String): ItemInfo? = withContext(Dispatchers.IO) {
    // -1 is the default for an unset key. Only ids of 0 or more are looked up, with 0 as the key's
    // second part.
    val id = preferences.getInt(key, -1)
    if (id >= 0) {
      app.ratingPrompt.getItem(EntryKey(id, 0), true)
    } else {
      null
    }
  }

  /* builds the FAB image from the icon type and the tap action */
  private fun createFabHsi(): FabImage? {
    // With the preference off there is no button image, and any tap action is ignored here.
    if (!preferences.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false)) {
      return null
    }
    if (!FeatureFlags.isFabCustomizable()) {
      return FabImage(ContextCompat.getDrawable(context, 2131230926)!!)
    }
    val action = fabTapAction
    // Icon type 1 picks the icon from the action, type 2 uses a fixed icon, and any other value
    // throws SwitchCaseException.
    val iconType = preferences.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 1)
    val icon = when (iconType) {
      1 -> when (action) {
        null -> 2131230928
        is PlaceholderItem -> action.iconRes()
        else -> when (action.getContainerTitle()) {
          "com.google.android.googlequicksearchbox",
          "com.google.android.apps.searchlite" -> 2131230926
          else -> when (action) {
            is AppItem -> {
              // The flag bits are tested in order and the first set bit wins. For example, 0x14
              // has both 4 and 0x10 set, so the first branch applies.
              val flags = action.flags.toLong()
              when {
                (flags and 4L) == 4L -> 2131230941
                (flags and 0x10L) == 0x10L -> 2131230947
                (flags and 0x40L) == 0x40L -> 2131231006
                (flags and 0x100L) == 0x100L -> 2131230895
                (flags and 0x400L) == 0x400L -> 2131230894
                else -> 2131230917
              }
            }
            else -> 2131230917
          }
        }
      }
      2 -> 2131230950
      else -> throw SwitchCaseException(iconType)
    }
    return FabImage(ContextCompat.getDrawable(context, icon)!!)
  }

  fun isOverlay() = false

  // Hides the hint row whose choice matches the entry's first part. It does nothing if no such row
  // is in the list.
  override fun onArtworkRemoved(entry: PairHolder) {
    val action = entry.first
    val hsi = itemList.find {
      it is ActionRow && it.choice == action
    } ?: return
    updateVisibility(hsi, false)
  }

  fun getFabTap() = fabTapAction
  fun getFabSwipe() = fabSwipeAction
  fun getWidgetsController(): ContextualSection = widgetsController

  // A new row is built every time. Because it has the same sort key, updateHsi replaces the old
  // row in place. The clock is shown only when it is enabled and not swapped.
  fun rebuildClockHsi() {
    // -2 while the clock is swapped with the widget
    val clockHours = if (swapClockWithWidget) {
      -2
    } else {
      app.favoritesLayout.clockRows()
    }

    val item = ClockWidgetItem(
      app,
      showClock && !swapClockWithWidget,
      showCalendar,
      swapClockWithWidget,
      clockHours
    )
    updateHsi(item, true)
    clockHsi = item
  }
}
