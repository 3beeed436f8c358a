/*
 * Wraps one posted status-bar notification with its ranking info and optional extra actions. At
 * construction it derives the flags that drive dismissal, deduplication and ordering: clearable,
 * group summary, conversation and a priority tier. Equality and hashing use only the notification
 * key, whose hash is cached so lookups compare an int before the string. Display state lives in a
 * NotificationStyler built lazily by getOrCreateState and held in an atomic reference. bind
 * requires that styler to exist already, so getOrCreateState or loadExpandedContent must run
 * first; the bind methods then fill a DetailViewHolder, and open and openNotificationSettings
 * launch the content intent or settings screens.
 */
package dralalio.launcher.notification

import app.launcher.screenBounds
import android.app.Notification
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.view.View
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.children
import app.launcher.ItemInfo
import app.launcher.ColorExtractor
import androidx.core.content.ContextCompat
import app.launcher.ErrorReporter
import app.launcher.FeatureFlags
import app.launcher.ItemAdapter
import app.launcher.PackageUser
import app.launcher.ThemingManager
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import app.launcher.resolveColor
import app.launcher.resolveDimension
import app.launcher.setChildCount
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtil
import com.google.android.material.chip.Chip
import java.util.concurrent.atomic.AtomicReference

class NotificationItem(
    val context: Context,
    val statusBarNotification: StatusBarNotification,
    val channel: NotificationRankingInfo,
    val actions: Collection<NotificationAction> = emptyList()
) {
    /**
     * Shares the same context and StatusBarNotification, so the copy has the same key and hash and
     * is equal to the original. Only channel and actions can differ; createSummaryItem uses this
     * to attach suggested actions.
     */
    constructor(
        item: NotificationItem,
        channel: NotificationRankingInfo = item.channel,
        actions: Collection<NotificationAction> = item.actions
    ) : this(item.context, item.statusBarNotification, channel, actions)

    val packageUser = PackageUser(statusBarNotification)
    val notificationHelper get() = packageUser
    val notification: Notification = statusBarNotification.notification
    val extras: Bundle = notification.extras
    val category: String? = notification.category
    val template: String? = extras.getString(Notification.EXTRA_TEMPLATE)
    /**
     * Computed once from the key; hashCode, hasKey and isSameAs check it first, so most mismatches
     * are rejected without a string comparison.
     */
    private val cachedHash = statusBarNotification.key.hashCode()
    /**
     * True only for a group summary: the notification must name a group and also carry
     * FLAG_GROUP_SUMMARY, so an ordinary member of a group is false here.
     */
    private val grouped = notification.group != null && notification.flags and Notification.FLAG_GROUP_SUMMARY == Notification.FLAG_GROUP_SUMMARY
    /**
     * Any notification with FLAG_ONGOING_EVENT is not clearable; every other flag combination is.
     */
    private val clearable = notification.flags and Notification.FLAG_ONGOING_EVENT != Notification.FLAG_ONGOING_EVENT
    /**
     * Evaluated during construction, so it depends on template, clearable and category being
     * initialised above this line; moving it earlier would make computePriority read them before
     * they are set.
     */
    private val priority = computePriority()
    /**
     * Built on first access, which can come from bindHeader, bindTime, isActiveAt, bindPreview or
     * toString.
     */
    val content: NotificationContent by lazy { NotificationContent(this) }
    /**
     * Null until getOrCreateState stores a styler.
     */
    private val state = AtomicReference<NotificationStyler>()
    /**
     * The message category always gives false. Otherwise Pie and later read the group-conversation
     * boolean, Nougat through Oreo test for a conversation title extra, and older releases give
     * false.
     */
    private val conversation = category != Notification.CATEGORY_MESSAGE && when {
        SdkVersionFlags.isAtLeastPie -> extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
        SdkVersionFlags.isAtLeastNougat -> extras.containsKey(Notification.EXTRA_CONVERSATION_TITLE)
        else -> false
    }
    /**
     * Deferred and true when any one holds: MediaStyle template, transport category, a non-null
     * media session extra, or the custom-view boolean extra set.
     */
    private val mediaStyle = LauncherShortcuts.lazy { template == Notification.MediaStyle::class.java.name || category == Notification.CATEGORY_TRANSPORT ||
            extras.get(Notification.EXTRA_MEDIA_SESSION) != null || extras.getBoolean("android.contains.customView", false) }
    /**
     * Snapshot taken at construction; isDismissible, compareOrder and isNewerThan compare this
     * value.
     */
    private val channelImportance = channel.importance
    private var dismissed = false

    /**
     * Tiers from computePriority are 0, 1, 2 and 3, so hasPriority covers 1 to 3, isHighPriority 2
     * to 3 and isMaxPriority only 3.
     */
    fun hasPriority() = priority > 0
    fun isHighPriority() = priority > 1
    fun isMaxPriority() = priority == 3

    fun getKey() = statusBarNotification.key

    /**
     * Callers pass the key with its precomputed hashCode; equal hashes still require equal strings
     * because different keys can share a hash.
     */
    fun hasKey(key: String, hash: Int): Boolean {
        if (cachedHash != hash) {
            return false
        }
        return getKey() == key
    }

    fun isClearable() = clearable
    /**
     * The clearable check comes first, so the feature-flag override can never make an ongoing
     * notification dismissible. Example: clearable, importance 3, category email gives false,
     * because email is neither null nor one of the listed categories.
     */
    fun isDismissible(): Boolean {
        if (!clearable) {
            return false
        }
        if (FeatureFlags.isDismissibleOverride()) {
            return true
        }
        if (channelImportance == 4) {
            return false
        }
        return category == null || category in dismissibleCategories
    }

    /**
     * FLAG_AUTO_CANCEL asks for removal once the content is opened; open reads this after a
     * successful launch.
     */
    private fun isDismissibleRequested() = notification.flags and Notification.FLAG_AUTO_CANCEL != 0
    fun isGrouped() = grouped
    /**
     * Returns false only when the item is not clearable and the caller did not force it; otherwise
     * returns the controller's result.
     */
    fun requestDismiss(ug: LauncherComponent, dismissable: Boolean): Boolean {
        if (!clearable && !dismissable) {
            return false
        }
        return ug.notificationController.onNotificationDismissed(this)
    }

    val group: String? get() = notification.group

    /**
     * False when the content has no chronometer.
     */
    fun isActiveAt(l: Long) = content.chronometer?.isAfterNextUpdate(l) ?: false

    val isDismissed get() = dismissed

    val whenTime get() = notification.`when`

    val postTime get() = statusBarNotification.postTime

    private val sortKey get() = notification.sortKey

    fun isConversation() = conversation

    /**
     * True only on Marshmallow or later with a large icon set.
     */
    val isFlagged get() = SdkVersionFlags.isAtLeastMarshmallow && notification.largeIcon != null

    fun isMedia() = mediaStyle.value

    /**
     * Matching by key alone treats an updated repost of one notification as the same item,
     * whatever its content or post time.
     */
    internal fun isSameAs(m: NotificationItem): Boolean {
        return cachedHash == m.cachedHash && getKey() == m.getKey()
    }

    fun isSameNotification(m: NotificationItem): Boolean {
        return this === m || isSameAs(m)
    }

    // Used only for ordering
    private fun compareOrder(m: NotificationItem): Boolean {
        // Returns true when this item should come first: higher priority tier wins, then higher
        // channel importance, then the later when time. Example: both tier 2, importance 3 against
        // 4 gives false.
        priority.let {
            val mp = m.priority
            if (it != mp) return it > mp
        }
        channelImportance.let {
            val mp = m.channelImportance
            if (it != mp) return it > mp
        }
        return whenTime > m.whenTime
    }

    /**
     * Stricter than isSameAs: an update with a new post time or a changed channel is not a
     * duplicate.
     */
    fun isDuplicateOf(m: NotificationItem): Boolean {
        return this === m || this.isSameAs(m) && postTime == m.postTime && channel == m.channel
    }

    /**
     * Higher channel importance wins first. When both have sort keys, the smaller string comes
     * first, so "a" beats "b", and equal keys fall to compareOrder. When only one has a sort key,
     * that one comes first; when neither has one, compareOrder decides.
     */
    fun isNewerThan(m: NotificationItem): Boolean {
        val sc = this.channelImportance
        val mc = m.channelImportance
        if (sc != mc) return sc > mc
        val tk = this.sortKey
        val mk = m.sortKey
        if (tk != null && mk != null) {
            val c = tk.compareTo(mk)
            if (c != 0) {
                return c < 0
            }
            return compareOrder(m)
        }
        if (tk == null && mk == null) return compareOrder(m)
        return tk != null
    }

    /**
     * Grouped items come before ungrouped ones. Between different groups the names compare in
     * descending order, so group "b" sorts before group "a". Within one group the summary leads,
     * then isNewerThan decides; when neither item has a group the result is false.
     */
    fun sortsBefore(m: NotificationItem): Boolean {
        val group = group
        val otherGroup = m.group
        if (group != null && otherGroup != null) {
            val c = group.compareTo(otherGroup)
            if (c != 0) {
                return c > 0
            }
            if (grouped && !m.grouped) {
                return true
            }
            if (!grouped && m.grouped) {
                return false
            }
            return isNewerThan(m)
        }
        return group != null
    }

    /**
     * Compares only the counts of smart replies and smart actions, not their contents.
     */
    fun hasSameActionCounts(m: NotificationItem): Boolean {
        return channel.smartReplies.size == m.channel.smartReplies.size &&
                channel.smartActions.size == m.channel.smartActions.size
    }

    // Rebinds the underlying view holder to this item.
    fun bind(launcher: LauncherComponent, holder: ItemAdapter.DetailViewHolder, isLast: Boolean) {
        // require throws IllegalArgumentException if getOrCreateState has not yet been called for
        // this item.
        val styler = state.get()
        require(styler != null)
        // Refresh icon colors when the text theme changed
        applyIcons(holder.container.context, styler)
        // Header text and small icon
        bindHeader(holder, styler)
        // Large icon, body text and end icon
        bindContent(holder, styler)
        // Action and reply chips
        bindChips(launcher, holder, styler, isLast)
    }

    private fun applyIconColors(context: Context, state: NotificationStyler) {
        // Update color scheme for the icons
        val darkText = ThemingManager.isDarkTextFor(context)
        // With dark text the accent comes from the fixed resource and the action tint becomes the
        // foreground colour; otherwise the tint is kept and the accent comes from the
        // notification's own colour. The small icon is then re-picked against the styler's text
        // colour.
        state.expanded = darkText
        state.priority = getAccentColor(darkText)
        state.actionTint = (if (darkText)
            ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.foreground))
        else
            state.actionTint
        )
        state.smallIcon = ViewUtil.pickSmallIcon(state.smallIcon, state.textColor)
    }

    /**
     * When colouring is not allowed, a zero from accentColor falls back to the neutral resource
     * colour.
     */
    fun getAccentColor(canColor: Boolean): Int {
        if (canColor) {
            return ContextCompat.getColor(context, R.color.android_accent)
        }
        return accentColor().takeIf { it != 0 } ?: ContextCompat.getColor(context, R.color.android_neutral_96)
    }

    // Creates a copy of this item carrying the actions found in its text
    fun createSummaryItem(): NotificationItem? {
        // The styler's dismissedFlag is a one-shot latch: getAndSet returns the previous value, so
        // every call after the first returns null. The latch is set even when no replies are
        // found, so a later call returns null whatever the text then suggests.
        val state = getOrCreateState()
        // Only a single copy is ever created per notification
        if (state.dismissedFlag.getAndSet(true)) return null
        val replacementActions = PurchaseVerificationManager.suggestReplies(state.contentText, whenTime, context)
        if (replacementActions.isEmpty()) {
            return null
        }
        val summary = NotificationItem(this, actions = replacementActions)
        // Presetting the copy's own latch makes createSummaryItem on the copy return null, so
        // copies never spawn further copies.
        summary.getOrCreateState().dismissedFlag.getAndSet(true)
        return summary
    }

    /** The styled content that the popup expands. */
    fun loadExpandedContent() = getOrCreateState()

    /**
     * Builds a NotificationStyler on first use and stores it with compareAndSet, so an already
     * stored styler is never replaced; later calls return the stored one.
     */
    fun getOrCreateState(): NotificationStyler {
        val styler = state.get()
        return if (styler == null) {
            val value = NotificationStyler(this)
            state.compareAndSet(null, value)
            value
        } else {
            styler
        }
    }

    /** A dismissed notification leaves the rows that show it. */
    fun isExpired(time: Long) = isDismissed

    fun launchContentIntent(launcher: LauncherComponent, view: View) = open(launcher, view)

    fun loadArtwork() = loadLargeIcon()

    /**
     * One-way: nothing here clears the flag, and isDismissed and isExpired both read it.
     */
    fun markDismissed() {
        this.dismissed = true
    }

    /**
     * Null below Marshmallow or when no large icon is set.
     */
    fun loadLargeIcon(): Drawable? {
        return if (SdkVersionFlags.isAtLeastMarshmallow) notification.getLargeIcon()?.loadDrawable(context) else null
    }

    /**
     * The content intent is preferred and the full-screen intent is the fallback. After a
     * successful send, an auto-cancel notification is dismissed with dismissable forced true, so
     * even a non-clearable one reaches the controller. A failed send shows a launch error, and the
     * result reports whether the intent was sent.
     */
    fun open(launcher: LauncherComponent, view: View): Boolean {
        val intent = notification.contentIntent ?: notification.fullScreenIntent
        val opened = LauncherShortcuts.sendPendingIntentWithOptions(context, view, intent, null)
        if (opened) {
            if (isDismissibleRequested()) {
                requestDismiss(launcher, true)
            }
        } else {
            ErrorReporter.showLaunchError(context)
        }
        return opened
    }

    /**
     * The default opens app-level notification settings, putting the channel id both as a direct
     * extra and inside the fragment args bundle; otherwise it opens channel settings with the
     * channel id extra. Both variants carry the package name.
     */
    fun openNotificationSettings(view: View? = null, appSettings: Boolean = true) {
        val channelId = channel.channelId
        val action = if (appSettings) "android.settings.APP_NOTIFICATION_SETTINGS" else "android.settings.CHANNEL_NOTIFICATION_SETTINGS"
        val intent = Intent(action)
        if (appSettings) {
            val args = Bundle()
            intent.putExtra(":settings:fragment_args_key", channelId)
            args.putString(":settings:fragment_args_key", channelId)
            intent.putExtra(":settings:show_fragment_args", args)
        } else {
            intent.putExtra("android.provider.extra.CHANNEL_ID", channelId)
        }
        val settingsIntent = intent.putExtra("android.provider.extra.APP_PACKAGE", packageUser.packageName)
        settingsIntent.addTaskFlags()
        // Without a view the bounds are null and the options fall back to the default set.
        settingsIntent.sourceBounds = view?.screenBounds
        val options = ViewAnimations.scaleUpOptions(view) ?: ViewAnimations.makeDefaultOptions(context)
        // A missing settings activity shows a launch error; any other exception is reported rather
        // than thrown.
        try {
            context.startActivity(settingsIntent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showLaunchError(context)
        } catch (e: Exception) {
            ErrorReporter.report(context, e)
        }
    }

    /**
     * Colours are recomputed only when the dark-text result differs from what the styler recorded,
     * so repeated binds under one theme skip the work.
     */
    private fun applyIcons(context: Context, state: NotificationStyler) {
        val darkText = ThemingManager.isDarkTextFor(context)
        if (state.expandedIcon != darkText) {
            applyIconColors(context, state)
        }
    }

    /**
     * The first actionOffset chips show actions and the rest show reply choices. Example: 3
     * actions and a reply with 2 choices on the last row give replyOffset 1, actionOffset 2 and 4
     * chips: chips 0 and 1 show actions 1 and 2, chips 2 and 3 show choices 0 and 1. On any other
     * row there are 5 chips and all three actions appear.
     */
    private fun bindChips(launcher: LauncherComponent, holder: ItemAdapter.DetailViewHolder, state: NotificationStyler, isLast: Boolean) {
        val actions = state.actions
        val reply = state.replyAction
        // When set, the first action is left out of the chips
        val replyOffset = if (reply != null && isLast) 1 else 0
        val actionOffset = actions.size - replyOffset
        val replies = reply?.choices
        val totalActionCount = actionOffset + (replies?.size ?: 0)
        // Each child is fully reconfigured below, because a reused chip may still carry the icon,
        // stroke and listener from another item.
        holder.actionsView.setChildCount(totalActionCount, ChipViewFactory(holder.container.context, launcher))
        holder.actionsView.children
            .forEachIndexed { i, v ->
                if (i < actionOffset) {
                    val action = actions[i + replyOffset]
                    val actionView = v as Chip
                    actionView.text = action.title
                    actionView.tag = action
                    actionView.setChipIcon(action.icon)
                    actionView.chipStrokeWidth = 0F
                    actionView.setTextColor(state.textColor)
                    actionView.chipBackgroundColor = state.chipBackground
                    actionView.setOnClickListener {
                        handleActionClick(launcher, state, action, it)
                    }
                } else {
                    val holderContext = holder.actionsView.context
                    val strokeColor = ColorStateList.valueOf(resolveColor(holderContext, R.attr.colorAccent))
                    val strokeWidth = resolveDimension(context, R.dimen.chip_stroke_width)
                    // replies is non-null here, because an index at or past actionOffset exists
                    // only when reply choices were added to the total.
                    val actionText = replies!![i - actionOffset]
                    val actionView = v as Chip
                    actionView.text = actionText
                    actionView.tag = actionText
                    actionView.chipIcon = null
                    actionView.chipStrokeWidth = strokeWidth
                    actionView.chipBackgroundColor = strokeColor
                    actionView.setTextColor(resolveColor(holderContext, R.attr.colorForeground))
                    actionView.setOnClickListener(ChipClickListener(actionView, actionText, strokeWidth, holder.actionsView, strokeColor, launcher, reply))
                }
            }
    }

    /**
     * A chip whose action matches the reply action opens the notification's content intent instead
     * of sending its own intent.
     */
    private fun handleActionClick(launcher: LauncherComponent, state: NotificationStyler, action: NotificationAction, view: View): Boolean {
        val reply = state.replyAction?.takeIf { it.action == action.action }
        if (reply != null) {
            return open(launcher, view)
        }
        return LauncherShortcuts.sendPendingIntentWithOptions(context, view, action.intent)
    }

    /**
     * A template outside messagingStyles gives 0; a null or listed template starts at 1. The tier
     * rises only when the channel matches the interruption filter, is not ambient, importance is
     * not 1 and the item is clearable. Then a conversation shortcut or the message category gives
     * 3, a category not in ignoredCategories, including null, gives 2, and an ignored category
     * stays 1. Example: BigTextStyle, email category, clearable, importance 3, filter matched
     * gives 2.
     */
    private fun computePriority(): Int {
        if (template != null && template !in messagingStyles) {
            return 0
        }
        var result = 1
        if (channel.matchesInterruptionFilter && !channel.isAmbient) {
            val minImportance = channel.importance == 1
            if (clearable && !minImportance) {
                if (channel.conversationShortcut != null) {
                    return 3
                }
                if (category == Notification.CATEGORY_MESSAGE) {
                    result = 3
                } else if (category !in ignoredCategories) {
                    result = 2
                }
            }
        }
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationItem) return false
        // Key-only equality matches hashCode, so items that differ only in channel or actions
        // collide in sets and maps.
        return isSameAs(other)
    }

    override fun hashCode(): Int {
        return cachedHash
    }

    /**
     * The notification colour passed through ColorExtractor.ensureContrast; getAccentColor treats
     * a result of 0 as no colour.
     */
    fun accentColor(): Int {
        return ColorExtractor.ensureContrast(notification.color, -1, true, 3.0)
    }

    /**
     * Header text wins over content.text, and the header view is hidden only when both are null or
     * empty. The small icon shows only when the styler has no large icon.
     */
    private fun bindHeader(holder: ItemAdapter.DetailViewHolder, state: NotificationStyler) {
        val header = state.headerText
        val fallback = content.text
        val smallIcon = state.smallIcon
        val hasHeader = !header.isNullOrEmpty()
        val headerView = holder.headerView
        if (hasHeader || !fallback.isNullOrEmpty()) {
            headerView.visibility = View.VISIBLE
            headerView.text = if (hasHeader) header else fallback
        } else {
            headerView.visibility = View.GONE
        }
        bindTime(holder)
        val smallIconView = holder.smallIconView
        if (state.largeIcon == null && smallIcon != null) {
            smallIconView.visibility = View.VISIBLE
            smallIconView.setImageDrawable(smallIcon)
        } else {
            smallIconView.visibility = View.GONE
        }
    }

    /**
     * The title view is always hidden here and only bindPreview shows it. Body text is measured
     * asynchronously with the view's own text metrics, and empty text hides the body.
     */
    internal fun bindContent(holder: ItemAdapter.DetailViewHolder, state: NotificationStyler) {
        val largeIcon = state.largeIcon
        val endIcon = state.endIcon
        val text = state.contentText
        val largeIconView = holder.largeIconView
        if (largeIcon != null) {
            largeIconView.visibility = View.VISIBLE
            largeIconView.setImageDrawable(largeIcon)
        } else {
            largeIconView.visibility = View.GONE
        }
        holder.titleView.visibility = View.GONE
        val bodyView = holder.bodyView
        if (text.length > 0) {
            bodyView.visibility = View.VISIBLE
            bodyView.setTextFuture(PrecomputedTextCompat.getTextFuture(text, bodyView.textMetricsParamsCompat, null))
        } else {
            bodyView.visibility = View.GONE
        }
        val endIconView = holder.endIconView
        if (endIcon != null) {
            endIconView.visibility = View.VISIBLE
            endIconView.setImageDrawable(endIcon)
        } else {
            endIconView.visibility = View.GONE
        }
    }

    private fun chronometerText(): CharSequence? {
        return content.chronometer?.getCurrentText()
    }

    /**
     * The separator and time view are shown or hidden together, depending on whether the
     * chronometer yields non-empty text.
     */
    fun bindTime(holder: ItemAdapter.DetailViewHolder) {
        val text = chronometerText()
        val hasText = !text.isNullOrEmpty()
        holder.timeSeparator.visibility = if (hasText) View.VISIBLE else View.GONE
        val timeView = holder.timeView
        if (hasText) {
            timeView.visibility = View.VISIBLE
            timeView.text = text
        } else {
            timeView.visibility = View.GONE
        }
    }

    /**
     * Fills the compact row: the header comes from the entry's display name, the title from
     * content.appName and the body from content.category. Max-priority items get three body lines
     * and all others one; maxLines is assigned only when it changes, which avoids needless layout
     * requests.
     */
    fun bindPreview(entry: ItemInfo, holder: ItemAdapter.DetailViewHolder) {
        val content = content
        val title = content.appName
        val body = content.category
        bindTime(holder)
        holder.headerView.text = entry.getDisplayName()
        val showText = showsText()
        val hasTitle = showText && !title.isNullOrEmpty()
        val hasBody = showsText() && body.length > 0
        val titleView = holder.titleView
        if (hasTitle) {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        } else {
            titleView.visibility = View.GONE
        }
        val bodyView = holder.bodyView
        if (hasBody) {
            bodyView.visibility = View.VISIBLE
            val maxLines = if (isMaxPriority()) 3 else 1
            if (bodyView.maxLines != maxLines) {
                bodyView.maxLines = maxLines
            }
            bodyView.text = body
        } else {
            bodyView.visibility = View.GONE
        }
    }

    private fun showsText(): Boolean {
        return true
    }

    /**
     * Empty hook: time changes have no effect on this item.
     */
    fun onTimeChanged(time: Long?) {}

    /**
     * Empty hook: count changes have no effect on this item.
     */
    fun onCountChanged(count: Int?) {}

    /**
     * Reading content here builds the lazy NotificationContent if it does not exist yet.
     */
    override fun toString(): String {
        return "${content.text}: ${content.appName} - ${content.category}"
    }

    companion object {
        /**
         * Template class names that still allow a tier above 0; MessagingStyle is listed by its
         * name string.
         */
        private val messagingStyles = setOf(
            Notification.Style::class.java.name,
            "android.app.Notification\$MessagingStyle",
            Notification.BigTextStyle::class.java.name,
            Notification.InboxStyle::class.java.name,
            Notification.BigPictureStyle::class.java.name
        )
        /**
         * Categories that keep the tier at 1 even when all other conditions for raising it hold.
         */
        private val ignoredCategories = setOf(
            Notification.CATEGORY_PROMO,
            Notification.CATEGORY_SYSTEM,
            Notification.CATEGORY_PROGRESS,
            Notification.CATEGORY_ERROR,
            Notification.CATEGORY_SERVICE
        )
        /**
         * Non-null categories that isDismissible accepts, reached only for clearable items below
         * importance 4 when the override is off.
         */
        private val dismissibleCategories = setOf(
            Notification.CATEGORY_SOCIAL,
            Notification.CATEGORY_RECOMMENDATION,
            Notification.CATEGORY_PROMO
        )
    }
}
