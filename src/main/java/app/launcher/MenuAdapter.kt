/*
 * Builds and runs the list of options shown in a details popup, either for a launcher item or for
 * the launcher menu itself. At construction, the init block picks a builder from the kind of
 * detailsDialog.itemInfo, and the builders create MenuItem objects. The SortedList then orders
 * these items by OptionType declaration order, not by the order they were added. Options whose
 * type comes after MORE are held back in collapsedItems and appear only when the MORE row is
 * tapped. Each view holder installs bindClickListener when it is created; a tap goes either to the
 * toggle handler or to a per-type action, which usually ends by closing the tip dialog.
 */
package app.launcher

import androidx.core.content.ContextCompat
import android.content.ActivityNotFoundException
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.sesame.SesameActionConfigInfo
import dralalio.launcher.sesame.SesameShortcutInfo
import dralalio.launcher.shortcut.ShortcutInfo
import dralalio.launcher.util.AppOptionsDialogs
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.marketIntent
import dralalio.launcher.widget.WidgetDialogs
import dralalio.launcher.widget.ResizableWidgetCell
import dralalio.launcher.widget.PrimaryWidgetPreviewScreen

/**
 * When isLauncherMenu is true, the base menu is built and the item type is not consulted;
 * otherwise detailsDialog.itemInfo decides which options appear.
 */
class MenuAdapter(
    private val launcher: LauncherComponent,
    private val tip: DetailsDialog2,
    private val detailsDialog: DetailsDialog,
    isLauncherMenu: Boolean,
) : RecyclerView.Adapter<MenuAdapter.ItemViewHolder>() {

    /**
     * Captured once from launcher and used by the item classes to resolve drawables and strings.
     */
    private val context = launcher.context
    /**
     * Single row that stands in for all collapsed options; it is enabled so it can be tapped, and
     * refreshItems removes it again.
     */
    private val moreItem: MenuItem by LauncherShortcuts.lazy {
        FixedMenuItem(OptionType.MORE, ItemDefaults.ID.id, ViewType.DVT_MORE)
    }
    /**
     * Ordering comes from MenuItem.compareTo, so an option's position depends on its OptionType,
     * not on when a builder added it. Each structural callback forwards to the matching
     * RecyclerView notify call, which keeps the adapter in step with later changes such as
     * refreshItems.
     */
    private val itemsByType = SortedList(MenuItem::class.java, object : SortedList.Callback<MenuItem>() {
        override fun compare(a: MenuItem, b: MenuItem): Int {
            return a.compareTo(b)
        }

        override fun areItemsTheSame(item1: MenuItem, item2: MenuItem): Boolean {
            // Consulted when compare ties, so two entries with the same type and the same id count
            // as one entry, and a later add replaces the earlier one.
            return item1.id == item2.id
        }

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }

        // Returning false makes SortedList report a change for any replaced entry, so that row is
        // always rebound.
        override fun areContentsTheSame(oldItem: MenuItem, newItem: MenuItem): Boolean {
            return false
        }
    })
    /**
     * Captured once at construction, unlike primaryItemInfo, which reads detailsDialog.itemInfo
     * again on every access.
     */
    private val info = detailsDialog.itemInfo
    private val proInfo by LauncherShortcuts.lazy {
        // Purchase button data, used both for the pro row's title and subtitle and for its click.
        launcher.purchaseManager.getPurchaseButton(true, PurchaseEntryPoint.DETAILS)
    }
    /**
     * Options hidden behind MORE; the list is fixed after init and added in full on the first MORE
     * tap.
     */
    private val collapsedItems: List<MenuItem>

    /**
     * Runs after the properties declared above it are set. The builders called here rely on
     * context, info, itemsByType and proInfo. They also use primaryItemInfo, which is a getter
     * without a backing field. Moving any of those declarations below this block would break
     * construction.
     */
    init {
        setHasStableIds(true)
        // An itemInfo that matches none of the branches throws, so a new item kind needs its own
        // branch and builder here.
        val allItems = if (isLauncherMenu) {
            buildBaseItems()
        } else when (info) {
            is AppItem -> buildAppItems()
            is ShortcutInfo -> buildShortcutItems(info)
            is ResizableWidgetCell, is PinnedItem -> buildWidgetItems()
            is SesameShortcutInfo -> buildSesameItems()
            is SesameActionConfigInfo -> buildSesameItems()
            else -> throw SwitchCaseException("wrong itemInfo type")
        }
        // Options ordered after MORE stay hidden behind the MORE entry until it is tapped.
        val compactMenu = OptionType.MORE.ordinal
        // Example: if MORE had ordinal 10, a type with ordinal 12 lands here, while one with
        // ordinal 4 is shown at once. An item of type MORE itself falls into neither filtered
        // list.
        collapsedItems = allItems.filter { it.type.ordinal > compactMenu }
        // When nothing needs hiding, no MORE row is added and the full list is shown directly.
        if (collapsedItems.isEmpty()) {
            itemsByType.addAll(allItems)
        } else {
            itemsByType.addAll(allItems.filter { it.type.ordinal < compactMenu } + moreItem)
        }
    }

    /**
     * Unwraps a PinnedItem to the item it holds; any other kind that is not an ItemInfo throws.
     * Actions and builders use this getter rather than info, so pinned entries act on their inner
     * item.
     */
    private val primaryItemInfo: ItemInfo
        get() = when (val itemInfo = detailsDialog.itemInfo) {
            is ItemInfo -> itemInfo
            is PinnedItem -> itemInfo.primaryItemInfo
            else -> throw SwitchCaseException(itemInfo.toString())
        }

    private fun buildSesameItems(): List<MenuItem> {
        return listOf(createActionItem(OptionType.SESAME_SHORTCUT_ADD))
    }

    /**
     * Sorted by the EXPANDED_DIVIDER type like any option, so its place among the revealed rows
     * follows enum order.
     */
    private fun createDividerItem(): MenuItem {
        return MenuItem(OptionType.EXPANDED_DIVIDER, ItemDefaults.ID.id, ViewType.DVT_DIVIDER)
    }

    /**
     * Each SortedList call fires its own notify callback, so the divider and hidden rows animate
     * in and the MORE row animates out. MORE is removed and cannot be tapped again, so this runs
     * at most once per adapter.
     */
    private fun refreshItems() {
        itemsByType.add(createDividerItem())
        itemsByType.addAll(collapsedItems)
        itemsByType.remove(moreItem)
    }

    private fun buildAppItems(): ArrayList<MenuItem> {
        return ArrayList<MenuItem>().also { items ->
            addAppMenuItems(primaryItemInfo, items)
        }
    }

    private fun buildButtonItems(): ArrayList<MenuItem> {
        val lw = ArrayList<MenuItem>()
        lw.add(ActionItem(OptionType.NIAGARA_BUTTON_TAP_ACTION, 2131230983, titleRes = 2131820592))
        lw.add(ActionItem(OptionType.NIAGARA_BUTTON_SWIPE_UP_ACTION, 2131230887, titleRes = 2131820591))
        lw.add(ActionItem(OptionType.NIAGARA_BUTTON_ICON_TYPE, 2131230950, titleRes = 2131820593))
        return lw
    }

    /**
     * Fills lw for one item. The order of adds does not affect display, since the SortedList sorts
     * by type; only which options each branch adds matters.
     */
    private fun addAppMenuItems(item: ItemInfo, lw: MutableList<MenuItem>) {
        // An item that is not visible gets only the install and remove rows, and nothing below
        // this point runs.
        if (!item.isVisible()) {
            lw.add(createActionItem(OptionType.INSTALL))
            lw.add(createActionItem(OptionType.REMOVE_UNINSTALLED))
            return
        }
        val pageType = detailsDialog.pageType
        val store = launcher.shareModel
        val isHome = pageType == PageType.HOME
        val isFavorite = store.category.matches(item)
        val isHidden = store.label.matches(item)
        val inAllFeed = store.allFeed.matches(item)
        val isApp = item is AppItem
        val isSystemApp = isApp && (item as AppItem).isSystemApp
        val isFolder = item is ShortcutInfo && item.isFolder()
        // On the two picker pages, only the uninstall rows for apps are offered, because the
        // return below comes right after them.
        val isPickerPage = pageType == PageType.ADD_TO_FAVORITES || pageType == PageType.BLACKLIST_ADD
        if (isApp) {
            if (isSystemApp) {
                // System apps get a disabled informational row instead of UNINSTALL; disabled rows
                // are ignored when clicked.
                lw.add(ActionItem(OptionType.NO_UNINSTALL, subtitleRes = 2131820622, viewType = ViewType.DVT_SECONDARY_TEXT, enabled = false))
            } else {
                lw.add(createActionItem(OptionType.UNINSTALL))
            }
            // When bit 0x4000 is set in the app flags, another disabled informational row is
            // added.
            if (((item as AppItem).flags and 0x4000) == 0x4000) {
                lw.add(ActionItem(OptionType.CALENDAR_LAUNCH_TIP, subtitleRes = 2131820951, viewType = ViewType.DVT_SECONDARY_TEXT, enabled = false))
            }
        }
        if (isPickerPage) {
            return
        }
        lw.add(createActionItem(OptionType.EDIT_ICON_OR_NAME))
        // Exactly one hide or unhide option is added: unhide when the item is already in the label
        // set, the expanded hide row on the home page for non-folders, and the plain hide row
        // otherwise.
        if (isHidden) {
            lw.add(createActionItem(if (isFolder) OptionType.BL_REMOVE_FOLDER else OptionType.BL_REMOVE))
        } else if (isHome && !isFolder) {
            lw.add(createActionItem(OptionType.EXPANDED_BL_ADD))
        } else {
            lw.add(createActionItem(OptionType.BL_ADD))
        }
        if ((item as? AppItem)?.isUsageAvailable() == true) {
            lw.add(createActionItem(OptionType.USAGE_STATS))
        }
        // SUGGESTIONS_ADD is offered for items in allFeed, and its click removes them from
        // allFeed. SUGGESTIONS_REMOVE is offered on home for non-favourites matched by
        // suggestions, and its click adds the item to allFeed.
        if (inAllFeed) {
            lw.add(createActionItem(OptionType.SUGGESTIONS_ADD))
        } else if (isHome && !isFavorite && launcher.shareModel.suggestions.matches(item)) {
            lw.add(createActionItem(OptionType.SUGGESTIONS_REMOVE))
        }
        if (isFavorite) {
            lw.add(createActionItem(OptionType.FAVORITES_EDIT))
        } else if (isHidden) {
            lw.add(createActionItem(OptionType.FAVORITES_ADD_FROM_BLACKLIST))
        } else {
            lw.add(createActionItem(OptionType.FAVORITES_ADD))
        }
        // Media counts as on only when the item is in mediaControls and the purchase flags are
        // enabled.
        val mediaEnabled = store.mediaControls.matches(item) && launcher.purchaseManager.getPurchaseFlags().enabled
        val flags = if (isApp) (item as AppItem).flags else 0
        // Example: a free user with an app lacking bit 0x10 gets MEDIA_EXPANDED, unchecked. A pro
        // user with the app in mediaControls gets MEDIA_COLLAPSED, checked. Non-app items use
        // flags 0, so they depend on mediaEnabled alone.
        if (!mediaEnabled && (flags and 0x10) != 0x10) {
            lw.add(createToggleItem(OptionType.MEDIA_EXPANDED, false))
        } else {
            lw.add(createToggleItem(OptionType.MEDIA_COLLAPSED, mediaEnabled))
        }
    }

    /**
     * Returns whether the switch should flip. Without enabled purchase flags, it opens the pro
     * screen and returns false, leaving both mediaControls and the switch unchanged. Otherwise,
     * enable adds the primary item to mediaControls and disable removes it.
     */
    private fun handleToggleItem(item: MenuItem, enable: Boolean): Boolean {
        return when (item.type) {
            OptionType.MEDIA_EXPANDED, OptionType.MEDIA_COLLAPSED -> {
                if (!launcher.purchaseManager.getPurchaseFlags().enabled) {
                    launcher.purchaseManager.openPro(null, PurchaseEntryPoint.UNKNOWN)
                    false
                } else {
                    if (enable) {
                        launcher.shareModel.mediaControls.add(primaryItemInfo)
                    } else {
                        launcher.shareModel.mediaControls.remove(primaryItemInfo)
                    }
                    true
                }
            }
            else -> throw SwitchCaseException(item.type)
        }
    }

    /**
     * The pro row appears only when the purchase flags report the pro screen as available; its
     * texts come from proInfo rather than from resources.
     */
    private fun buildBaseItems(): ArrayList<MenuItem> {
        return ArrayList<MenuItem>().also { lw ->
            lw.add(createActionItem(OptionType.OPEN_SETTINGS))
            if (launcher.purchaseManager.getPurchaseFlags().isProScreenAvailable()) {
                lw.add(ActionItem(OptionType.OPEN_PRO_SCREEN, 2131230953, title = proInfo.title, subtitle = proInfo.subtitle))
            }
        }
    }

    /**
     * Called once per holder from ItemViewHolder's init. The listener is set at creation and looks
     * up its item by the holder's current position at click time, not by a position captured at
     * bind time.
     */
    private fun bindClickListener(holder: ItemViewHolder, view: View) {
        view.setOnClickListener { clicked ->
            val position = holder.adapterPosition
            // A holder that is being removed or is not yet laid out reports NO_POSITION, and the
            // tap is dropped.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = itemsByType[position]
            // Disabled action rows, the divider and any plain MenuItem, whose isEnabled is false,
            // stop here before anything is logged.
            if (!item.isEnabled()) return@setOnClickListener
            if (holder is SwitchItemViewHolder) {
                // The requested state is the opposite of what the switch shows now; item.onClick
                // flips the view only after handleToggleItem has accepted the change.
                val switchEnabled = !holder.switchView.isChecked
                if (handleToggleItem(item, switchEnabled)) {
                    item.onClick(holder, clicked)
                }
            } else {
                // Every enabled non-switch tap is logged, including MORE and types that reach the
                // throwing else branch.
                launcher.eventLogger.logEventFor(item.type)
                when (item.type) {
                    OptionType.NO_UNINSTALL -> Unit
                    OptionType.FAVORITES_ADD, OptionType.FAVORITES_ADD_FROM_BLACKLIST -> {
                        launcher.shareModel.category.add(primaryItemInfo)
                        launcher.navigation.openFavoritesEditor()
                    }
                    OptionType.FAVORITES_EDIT -> launcher.navigation.openFavoritesEditor()
                    OptionType.SHORTCUT_ADD -> launcher.shortcutManager.pinShortcut(primaryItemInfo as ShortcutInfo)
                    OptionType.SESAME_SHORTCUT_ADD -> launcher.shortcutManager.addSesameShortcut(primaryItemInfo)
                    OptionType.SHORTCUT_REMOVE, OptionType.FOLDER_REMOVE, OptionType.REMOVE_UNINSTALLED ->
                        primaryItemInfo.removeFrom(launcher)
                    OptionType.BL_ADD, OptionType.EXPANDED_BL_ADD -> AppOptionsDialogs.hideApp(launcher, primaryItemInfo)
                    OptionType.BL_REMOVE, OptionType.BL_REMOVE_FOLDER -> launcher.shareModel.label.remove(primaryItemInfo)
                    OptionType.USAGE_STATS -> {
                        if (info is AppItem) {
                            info.showUsageStats(clicked)
                        }
                    }
                    OptionType.SUGGESTIONS_REMOVE -> launcher.shareModel.allFeed.add(primaryItemInfo)
                    OptionType.SUGGESTIONS_ADD -> launcher.shareModel.allFeed.remove(primaryItemInfo)
                    // Returns early so the popup stays open and shows the newly revealed rows.
                    OptionType.MORE -> {
                        refreshItems()
                        return@setOnClickListener
                    }
                    // Cases that return early, like this one, skip tip.close at the end and leave
                    // the popup open.
                    OptionType.OPEN_SETTINGS -> {
                        launcher.activityEventHub.launchActivity.tryEmit(StatusBarAction.LAUNCH_SETTINGS)
                        return@setOnClickListener
                    }
                    OptionType.WIDGET_RESIZE -> {
                        WidgetDialogs.showResize(launcher, primaryItemInfo as ResizableWidgetCell)
                        return@setOnClickListener
                    }
                    OptionType.WIDGET_FILL_SCREEN -> {
                        WidgetDialogs.fillScreen(launcher)
                        return@setOnClickListener
                    }
                    OptionType.WIDGET_REPLACE -> {
                        // The replacement preview receives the secondary item of a pinned entry,
                        // or null when info is not a PinnedItem.
                        PrimaryWidgetPreviewScreen.launch(launcher, (info as? PinnedItem)?.secondaryItemInfo)
                    }
                    OptionType.WIDGET_REMOVE -> primaryItemInfo.removeFrom(launcher)
                    OptionType.INSTALL -> {
                        // Source bounds and a clip-reveal animation from the tapped view let the
                        // store activity open out of the row; when no reveal options can be made,
                        // the default options are used.
                        val intent = marketIntent(context, primaryItemInfo.key.packageName)
                        intent.addLaunchFlags()
                        intent.sourceBounds = clicked?.screenBounds
                        val options = ViewAnimations.makeClipRevealOptions(clicked) ?: ViewAnimations.makeDefaultOptions(context)
                        // ActivityNotFoundException is caught first so a missing store gets its
                        // own message; any other failure is reported through the generic error
                        // path.
                        try {
                            context.startActivity(intent, options)
                        } catch (e: ActivityNotFoundException) {
                            ErrorReporter.showActivityNotFound(context)
                        } catch (e: Exception) {
                            ErrorReporter.showError(context, e)
                        }
                    }
                    OptionType.UNINSTALL -> {
                        val key = primaryItemInfo.key
                        // The target pairs the package name with the serial number that userCache
                        // returns for the key's user.
                        val target = UninstallTarget(key.packageName, launcher.userCache.getSerialNumber(key.user))
                        UninstallTask(launcher, listOf(target))
                    }
                    OptionType.CALENDAR_LAUNCH_TIP -> {
                        launcher.activityEventHub.launchActivity.tryEmit(StatusBarAction.LAUNCH_SETTINGS)
                    }
                    OptionType.OPEN_PRO_SCREEN -> {
                        proInfo.onClick(clicked)
                    }
                    OptionType.WIDGET_REPLACE_CLOCK -> {
                        launcher.activityEventHub.launchActivity.tryEmit(StatusBarAction.LAUNCH_SETTINGS)
                        return@setOnClickListener
                    }
                    OptionType.EDIT_ICON_OR_NAME -> {
                        // Asks for confirmation first. The positive button reopens DetailsDialog
                        // for the same info on the host's anchor view, passing false as the last
                        // argument.
                        launcher.dialogManager.showAlertDialog { builder ->
                            builder.title(2131820602)
                            builder.message(2131820603)
                            builder.positiveButton(2131820652)
                            builder.onPositive { host, _ ->
                                DetailsDialog.show(host.launcher, host.anchorView, info, false)
                            }
                        }
                        return@setOnClickListener
                    }
                    OptionType.NIAGARA_BUTTON_TAP_ACTION ->
                        launcher.navigation.openSetting("dralalio.launcher.key.FAB_TAP_ACTION")
                    OptionType.NIAGARA_BUTTON_SWIPE_UP_ACTION ->
                        launcher.navigation.openSetting("dralalio.launcher.key.FAB_SWIPE_ACTION")
                    OptionType.NIAGARA_BUTTON_ICON_TYPE -> {
                        // The preference holds 2 when the switch is on and 1 otherwise. A missing
                        // value reads as 1, so the switch then starts off.
                        val adaptiveIcon = launcher.preferences.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 1) == 2
                        launcher.dialogManager.showAlertDialog { builder ->
                            builder.title(2131820593)
                            builder.proSwitch(launcher.purchaseManager, adaptiveIcon, onCheckedChange = { checked ->
                                (if (checked) 2 else 1).also { launcher.preferences.edit().putInt("dralalio.launcher.key.FAB_ICON_TYPE", it).apply() }
                            })
                        }
                        return@setOnClickListener
                    }
                    else -> throw SwitchCaseException(item.type)
                }
            }
            // Reached after every switch tap, whether or not the toggle was accepted, and after
            // action cases that do not return early.
            tip.close()
        }
    }

    /**
     * Only the two media types are accepted; both share one icon and text pair, and only the type
     * and checked state differ.
     */
    private fun createToggleItem(bb: OptionType, checked: Boolean): MenuItem {
        return when (bb) {
            OptionType.MEDIA_EXPANDED, OptionType.MEDIA_COLLAPSED -> {
                SwitchItem(
                    bb,
                    ItemDefaults.ID.id,
                    ViewType.DVT_SWITCH,
                    ContextCompat.getDrawable(context, 2131230947),
                    context.getText(2131820611),
                    context.getText(2131820612),
                    checked,
                )
            }
            else -> throw SwitchCaseException(bb)
        }
    }

    /**
     * Non-persistable shortcuts can only be added. Persistable ones get the full app menu for the
     * primary item plus a row that removes either the folder or the shortcut.
     */
    private fun buildShortcutItems(shortcut: ShortcutInfo): ArrayList<MenuItem> {
        return ArrayList<MenuItem>().also { lw ->
            if (shortcut.isPersistable()) {
                addAppMenuItems(primaryItemInfo, lw)
                if (shortcut.isFolder()) {
                    lw.add(createActionItem(OptionType.FOLDER_REMOVE))
                } else {
                    lw.add(createActionItem(OptionType.SHORTCUT_REMOVE))
                }
            } else {
                lw.add(createActionItem(OptionType.SHORTCUT_ADD))
            }
        }
    }

    /**
     * Maps each option type to its icon and text resources. Types not listed here, such as
     * NO_UNINSTALL, throw, so those rows are built directly with ActionItem.
     */
    private fun createActionItem(bb: OptionType): MenuItem {
        return when (bb) {
            OptionType.INSTALL -> ActionItem(bb, 2131230903, titleRes = 2131820599)
            OptionType.BL_ADD -> ActionItem(bb, 2131230966, titleRes = 2131820607)
            OptionType.BL_REMOVE -> ActionItem(bb, 2131230966, titleRes = 2131820600)
            OptionType.EXPANDED_BL_ADD -> ActionItem(bb, 2131230966, titleRes = 2131820607, subtitleRes = 2131820608)
            OptionType.FAVORITES_ADD, OptionType.FAVORITES_ADD_FROM_BLACKLIST ->
                ActionItem(bb, 2131230916, titleRes = 2131820595)
            OptionType.BL_REMOVE_FOLDER -> ActionItem(bb, 2131230988, titleRes = 2131820598, subtitleRes = 2131820615)
            OptionType.SHORTCUT_ADD -> ActionItem(bb, 2131230884, titleRes = 2131820615)
            OptionType.USAGE_STATS -> ActionItem(bb, 2131230930, titleRes = 2131820617)
            OptionType.REMOVE_UNINSTALLED -> ActionItem(bb, 2131230905, titleRes = 2131820623)
            OptionType.SUGGESTIONS_ADD -> ActionItem(bb, 2131230890, titleRes = 2131820618, subtitleRes = 2131820619)
            OptionType.SUGGESTIONS_REMOVE -> ActionItem(bb, 2131230907, titleRes = 2131820620, subtitleRes = 2131820621)
            OptionType.MEDIA_EXPANDED, OptionType.MEDIA_COLLAPSED -> ActionItem(bb, 2131230947, titleRes = 2131820611)
            OptionType.FAVORITES_EDIT -> ActionItem(bb, 2131230901, titleRes = 2131820625)
            OptionType.OPEN_SETTINGS -> ActionItem(bb, 2131231007, titleRes = 2131820974)
            OptionType.UNINSTALL -> ActionItem(bb, 2131230904, titleRes = 2131820626)
            OptionType.WIDGET_RESIZE -> ActionItem(bb, 2131230909, titleRes = 2131820624)
            OptionType.WIDGET_FILL_SCREEN -> ActionItem(bb, 2131230889, titleRes = 2131821170)
            OptionType.SESAME_SHORTCUT_ADD -> ActionItem(bb, 2131230884, titleRes = 2131820615)
            OptionType.SHORTCUT_REMOVE -> ActionItem(bb, 2131230905, titleRes = 2131820616)
            OptionType.FOLDER_REMOVE -> ActionItem(bb, 2131230905, titleRes = 2131820798)
            OptionType.WIDGET_REPLACE -> ActionItem(bb, 2131230925, titleRes = 2131820610)
            OptionType.WIDGET_REMOVE -> ActionItem(bb, 2131230901, titleRes = 2131820613)
            OptionType.WIDGET_REPLACE_CLOCK -> ActionItem(bb, 2131231059, titleRes = 2131821025)
            OptionType.EDIT_ICON_OR_NAME -> ActionItem(bb, 2131230891, titleRes = 2131820602)
            else -> throw SwitchCaseException(bb)
        }
    }

    /**
     * Casts primaryItemInfo, so a pinned entry is judged by its inner item, and any other kind
     * throws ClassCastException. Flag 128 drops resize, fill-screen and clock replacement, leaving
     * only replace and remove.
     */
    private fun buildWidgetItems(): ArrayList<MenuItem> {
        return ArrayList<MenuItem>().also { lw ->
            val p = primaryItemInfo as ResizableWidgetCell
            if (!p.hasFlag(128)) {
                lw.add(createActionItem(OptionType.WIDGET_RESIZE))
                lw.add(createActionItem(OptionType.WIDGET_FILL_SCREEN))
                lw.add(createActionItem(OptionType.WIDGET_REPLACE_CLOCK))
            }
            lw.add(createActionItem(OptionType.WIDGET_REPLACE))
            lw.add(createActionItem(OptionType.WIDGET_REMOVE))
        }
    }

    /**
     * Returns the ViewType ordinal, which onCreateViewHolder turns back into the enum; the two
     * methods must stay in step.
     */
    override fun getItemViewType(i: Int): Int {
        return itemsByType[i].viewType.ordinal
    }

    override fun getItemId(i: Int): Long {
        return itemsByType[i].id
    }

    /**
     * DVT_MORE and DVT_DIVIDER get a bare ItemViewHolder. The others get IconTextViewHolder or its
     * switch subclass, which is the type ActionItem.bind and SwitchItem.bind cast to.
     */
    override fun onCreateViewHolder(group: ViewGroup, i: Int): ItemViewHolder {
        return when (enumValues<ViewType>()[i]) {
            ViewType.DVT_DEFAULT -> IconTextViewHolder(LayoutInflater.from(group.context).inflate(2131558463, group, false), this)
            ViewType.DVT_MORE -> ItemViewHolder(LayoutInflater.from(group.context).inflate(2131558464, group, false), this)
            ViewType.DVT_SECONDARY_TEXT -> IconTextViewHolder(LayoutInflater.from(group.context).inflate(2131558466, group, false), this)
            ViewType.DVT_DIVIDER -> ItemViewHolder(LayoutInflater.from(group.context).inflate(2131558465, group, false), this)
            ViewType.DVT_SWITCH -> SwitchItemViewHolder(LayoutInflater.from(group.context).inflate(2131558467, group, false), this)
        }
    }

    override fun getItemCount(): Int {
        return itemsByType.size()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, i: Int) {
        itemsByType[i].bind(holder)
    }

    /**
     * Clears any animation left on the row so a reused view does not carry it into its next
     * binding.
     */
    override fun onViewRecycled(holder: ItemViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.clearAnimation()
    }

    /**
     * Base option row: disabled and binding nothing, which suits the divider. Subclasses add
     * enabling, binding and click behaviour.
     */
    open inner class MenuItem(
        val type: OptionType,
        val id: Long,
        val viewType: ViewType,
    ) : Comparable<MenuItem> {
        private var sortOrder = 0

        /**
         * Sorts by OptionType declaration order. sortOrder is never changed from 0 in this class,
         * so items of equal type compare as equal, and SortedList then falls back on
         * areItemsTheSame.
         */
        override fun compareTo(other: MenuItem): Int {
            val typeDiff = type.compareTo(other.type)
            return if (typeDiff == 0) sortOrder - other.sortOrder else typeDiff
        }

        open fun isEnabled(): Boolean {
            return false
        }

        open fun bind(holder: RecyclerView.ViewHolder) {}

        open fun onClick(holder: RecyclerView.ViewHolder, view: View) {}
    }

    /**
     * Icon, title and subtitle are resolved from resource ids once, in the default parameter
     * values; a resource id of 0 leaves the value null. A caller that passes the values directly,
     * as SwitchItem does, skips these lookups.
     */
    open inner class ActionItem(
        t: OptionType,
        iconRes: Int = 0,
        private val icon: Drawable? = if (iconRes != 0) context.getDrawable(iconRes) else null,
        titleRes: Int = 0,
        private val title: CharSequence? = if (titleRes != 0) context.getString(titleRes) else null,
        subtitleRes: Int = 0,
        private val subtitle: CharSequence? = if (subtitleRes != 0) context.getString(subtitleRes) else null,
        id: Long = ItemDefaults.ID.id,
        viewType: ViewType = ViewType.DVT_DEFAULT,
        private var enabled: Boolean = true,
    ) : MenuItem(
        t,
        id,
        viewType,
    ) {
        /**
         * Final, so every action row, switches included, is enabled or disabled only by its
         * constructor flag.
         */
        final override fun isEnabled(): Boolean {
            return enabled
        }

        override fun bind(holder: RecyclerView.ViewHolder) {
            super.bind(holder)
            // The cast requires the row's view type to create an IconTextViewHolder or a subclass;
            // any other holder throws here.
            holder as IconTextViewHolder
            holder.iconView?.setImageDrawable(icon)
            holder.titleView?.text = title
            holder.subtitleView?.apply {
                // Visibility is set in both branches because a recycled row may have been bound to
                // an item with the opposite subtitle state.
                if (subtitle.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = subtitle
                }
            }
        }
    }

    /**
     * Media toggle row; isChecked is fixed when the item is built, and bind shows that value.
     */
    inner class SwitchItem(
        type: OptionType,
        id: Long,
        viewType: ViewType,
        icon: Drawable?,
        title: CharSequence?,
        subtitle: CharSequence?,
        private val isChecked: Boolean,
    ) : ActionItem(type, icon = icon, title = title, subtitle = subtitle, id = id, viewType = viewType) {
        override fun bind(holder: RecyclerView.ViewHolder) {
            super.bind(holder)
            holder as SwitchItemViewHolder
            holder.switchView.isChecked = isChecked
        }

        /**
         * Only flips the switch view; bindClickListener has already updated mediaControls through
         * handleToggleItem before calling this.
         */
        override fun onClick(holder: RecyclerView.ViewHolder, view: View) {
            super.onClick(holder, view)
            holder as SwitchItemViewHolder
            holder.switchView.toggle()
        }
    }

    /**
     * Enabled row with no binding, used for MORE so that it can be tapped.
     */
    inner class FixedMenuItem(type: OptionType, id: Long, viewType: ViewType) : MenuItem(type, id, viewType) {
        private val enabled = true

        override fun isEnabled(): Boolean {
            return enabled
        }
    }

    /**
     * Each holder wires the shared click listener in its constructor, so onCreateViewHolder needs
     * no separate setup.
     */
    open class ItemViewHolder(view: View, adapter: MenuAdapter) : RecyclerView.ViewHolder(view) {
        init {
            adapter.bindClickListener(this, view)
        }
    }

    class SwitchItemViewHolder(view: View, adapter: MenuAdapter) : IconTextViewHolder(view, adapter) {
        val switchView: SwitchCompat = view.findViewById(2131361942)
    }

    /**
     * Each view is looked up by id and may be null, so layouts without an icon, title or subtitle
     * still bind without error.
     */
    open class IconTextViewHolder(view: View, adapter: MenuAdapter) : ItemViewHolder(view, adapter) {
        val iconView: ImageView? = view.findViewById(R.id.icon)
        val titleView: TextView? = view.findViewById(R.id.title)
        val subtitleView: TextView? = view.findViewById(R.id.subtitle)
    }
}
