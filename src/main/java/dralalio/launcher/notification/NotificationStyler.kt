/*
 * Turns a posted notification, wrapped in NotificationItem, into display-ready properties: a
 * title, styled body text, icons, a big picture, an ordered action list with an optional
 * quick-reply action, and tint colors. All the work runs once in init. It builds the actions first
 * and picks the reply action from them. It then chooses between messaging-style content and
 * template-based body text before loading icons. Body text is assembled in SpannableStringBuilder
 * instances, with bold spans for sender names and half-size newlines for short gaps, and the
 * results vary with SdkVersionFlags and FeatureFlags.inlineMessageImages.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import androidx.core.app.Person
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import dralalio.launcher.R
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags
import app.launcher.ColorExtractor
import app.launcher.FeatureFlags
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Every val below is computed from m inside init, so an instance is a snapshot of the notification
 * at construction and never rereads it.
 */
class NotificationStyler(m: NotificationItem) {
    /**
     * Result of buildMessagingData. A null or empty title makes init fall back to the
     * notification's big title, and a null icon makes init fall back to the notification's large
     * icon.
     */
    class MessageContent(
        val title: CharSequence?,
        val text: CharSequence?,
        val icon: Drawable?
    )

    val title: CharSequence?
    val text: CharSequence?
    val actions: List<NotificationAction>
    /**
     * Null when no action has a free-form RemoteInput with a non-null PendingIntent; see
     * findReplyAction.
     */
    val replyAction: QuickReplyAction?
    var smallIcon: Drawable? = null
    val largeIcon: Drawable?
    val bigPicture: Drawable?
    var priority: Int = 0
    /**
     * Nullable so that "not yet decided" differs from an explicit true or false; init never sets
     * it.
     */
    var expanded: Boolean? = null
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still share a single
     * AtomicBoolean.
     */
    val seen: AtomicBoolean by lazy { AtomicBoolean(false) }
    val backgroundTint: ColorStateList
    var actionTint: ColorStateList? = ColorStateList.valueOf(android.graphics.Color.WHITE) // light text until the dark-text theme tints it (a null tint threw)
    /**
     * These getters are aliases that return the same objects as the fields above, so flipping
     * dismissedFlag flips seen too.
     */
    val dismissedFlag get() = seen
    /**
     * Substitutes an empty string when text is null, so callers never receive null.
     */
    val contentText: CharSequence get() = text ?: ""
    val headerText get() = title
    val endIcon get() = bigPicture
    val chipBackground get() = backgroundTint
    val textColor get() = actionTint
    val expandedIcon get() = expanded

    init {
        val bundle: Bundle = m.extras
        val template: String? = m.template
        // The expanded-title extra is preferred over the messaging title only when messaging
        // content has no title of its own.
        val bigTitle: CharSequence? = bundle.getCharSequence("android.title.big")
        val context: Context = m.context
        val notification: Notification = m.notification
        val contentState: NotificationContent = m.content
        val accentColor: Int = m.accentColor()
        // The actions must exist before findReplyAction runs, because the reply is chosen from
        // this list and then reordered inside it.
        val actionList: MutableList<NotificationAction> = buildActions(m)

        replyAction = findReplyAction(m, actionList)
        // Moves the reply action to the front of the list
        replyAction?.let { reply ->
            val notificationAction: NotificationAction = reply.sender
            // The reply action is moved to index 0 only when it is not already the last element.
            // With [A, R, B], the list becomes [R, A, B]; with [A, B, R], it stays unchanged.
            if (actionList.isNotEmpty() && actionList.last() !== notificationAction) {
                actionList.remove(notificationAction)
                actionList.add(0, notificationAction)
            }
        }
        actions = actionList

        // The template extra holds a class name, so it is matched against the platform class's
        // name string, not by type.
        val isMessaging: Boolean = (template == Notification.MessagingStyle::class.java.name)

        // Messaging content is only read on Nougat and newer; on older releases the body comes
        // from buildBigText instead.
        val content: MessageContent? = if (SdkVersionFlags.isAtLeastNougat && isMessaging) buildMessagingData(m) else null

        var titleText: CharSequence? = bigTitle
        val contentTitle: CharSequence? = content?.title
        // When messaging content has a non-empty title, it wins. If its title is empty but
        // bigTitle is set, titleText keeps bigTitle.
        if (content != null && contentTitle != null && contentTitle.isNotEmpty()) {
            titleText = content.title
        } else if (bigTitle != null && bigTitle.isNotEmpty()) {
            // A big title that merely repeats the app name is dropped. It becomes null, and a
            // subText, if present, then takes its place below.
            if (contentState.appName == bigTitle) {
                titleText = null
            }
        } else {
            // With neither a messaging title nor a big title, the title comes from
            // contentState.text.
            titleText = contentState.text
        }

        val subText: CharSequence? = bundle.getCharSequence("android.subText")
        if (subText != null && subText.isNotEmpty()) {
            // Sub text either fills an empty title or is combined with the existing title through
            // the title_with_sub_text string resource, which receives the title and the sub text
            // as its two arguments.
            titleText = if (titleText == null || titleText.isEmpty()) {
                subText
            } else {
                context.getString(R.string.title_with_sub_text, titleText, subText)
            }
        }

        title = titleText
        // Only a null content falls back to buildBigText. A messages array that produces empty
        // text still yields an empty body here.
        text = content?.text ?: buildBigText(m)
        // Notification.getSmallIcon returns an Icon only from Marshmallow on, so older releases
        // get no small icon.
        smallIcon = if (SdkVersionFlags.isAtLeastMarshmallow) notification.smallIcon?.loadDrawable(context) else null
        // A sender avatar from messaging content takes priority over the notification's own large
        // icon.
        largeIcon = content?.icon ?: if (SdkVersionFlags.isAtLeastMarshmallow) notification.getLargeIcon()?.loadDrawable(context) else null
        // The picture is loaded only for BigPictureStyle notifications, even when other templates
        // carry a picture extra.
        bigPicture = if (template == Notification.BigPictureStyle::class.java.name) loadBigPicture(bundle, context) else null

        // Passes the accent color and the BACKGROUND_TINT_ALPHA fraction of 0.92 to
        // ColorExtractor.withAlphaFraction. The result is wrapped as a single-state
        // ColorStateList.
        backgroundTint = ColorStateList.valueOf(ColorExtractor.withAlphaFraction(accentColor, BACKGROUND_TINT_ALPHA))
    }

    /**
     * A new span is created on each call, because one span instance attached twice to the same
     * text would only keep its last range.
     */
    private fun relativeSizeSpan(): MetricAffectingSpan {
        return RelativeSizeSpan(RELATIVE_SIZE)
    }

    private fun boldSpan(): MetricAffectingSpan {
        return StyleSpan(Typeface.BOLD)
    }

    /**
     * Returns a reply for the first action, in list order, that has a free-form RemoteInput and a
     * non-null intent. Actions without a platform Notification.Action are skipped.
     */
    private fun findReplyAction(m: NotificationItem, actions: List<NotificationAction>): QuickReplyAction? {
        if (actions.isEmpty()) {
            return null
        }
        for (notificationAction: NotificationAction in actions) {
            val action: Notification.Action? = notificationAction.action
            if (action != null) {
                val remoteInput: RemoteInput? = action.remoteInputs?.firstOrNull { it.allowFreeFormInput }
                if (remoteInput != null) {
                    val actionIntent: PendingIntent? = action.actionIntent
                    if (actionIntent != null) {
                        // The channel's smart replies take precedence; the RemoteInput's own
                        // choices are used only when there are no smart replies.
                        var choices: List<CharSequence> = m.channel.smartReplies
                        if (choices.isEmpty()) {
                            choices = remoteInput.choices?.toList() ?: emptyList()
                        }
                        // At most three suggestions are kept: five smart replies become the first
                        // three. subList returns a view of the original list.
                        if (choices.size > 3) {
                            choices = choices.subList(0, 3)
                        }
                        return QuickReplyAction(m, notificationAction, action, actionIntent, remoteInput, choices)
                    }
                }
            }
        }
        return null
    }

    /**
     * Writes the sender's name in bold once, just before the group's first non-empty message, then
     * the messages separated by newlines. It returns false when every message in the group was
     * empty, so the caller adds no blank line after it.
     */
    private fun appendMessage(builder: SpannableStringBuilder, person: Person?, group: MessageGroup, context: Context): Boolean {
        val lastIndex: Int = group.messages.lastIndex
        var appended = false
        for ((i: Int, message: NotificationMessage) in group.messages.withIndex()) {
            val sequence: CharSequence = message.text ?: ""
            if (sequence.isNotEmpty()) {
                if (!appended) {
                    val name: CharSequence? = person?.name
                    if (name != null && name.isNotEmpty()) {
                        builder.append(name, boldSpan(), 0).append('\n')
                    }
                    appended = true
                }

                builder.append(sequence)

                if (FeatureFlags.inlineMessageImages) {
                    appendMessageImage(builder, message, context)
                }

                if (i != lastIndex) {
                    builder.append('\n')
                }
            }
        }
        return appended
    }

    /**
     * TextAppearanceSpan carries app-supplied colors and sizes. Removing only this span type keeps
     * other spans, such as bold names and half-size newlines.
     */
    private fun removeTextAppearanceSpans(builder: SpannableStringBuilder) {
        val spans: Array<TextAppearanceSpan> = builder.getSpans(0, builder.length, TextAppearanceSpan::class.java)
        for (span: TextAppearanceSpan in spans) {
            builder.removeSpan(span)
        }
    }

    /**
     * Consecutive messages with equal sender names, compared by TextUtils.equals, share a group.
     * Senders A, A, B, A give three groups: [A, A], [B], [A]. A null name is stored as an empty
     * string.
     */
    private fun groupMessages(messages: List<NotificationMessage>): List<MessageGroup> {
        if (messages.size >= 2) {
            // The capacity of 6 is only an allocation hint; the list still grows beyond it.
            val groups: MutableList<MessageGroup> = ArrayList(6)
            var group: MessageGroup? = null
            var sender: CharSequence? = null
            for (message: NotificationMessage in messages) {
                val name: CharSequence? = message.sender?.name
                if (group == null || !TextUtils.equals(name, sender)) {
                    group = MessageGroup(name ?: "", message)
                    sender = name
                    groups.add(group)
                } else {
                    group.addMessage(message)
                }
            }
            return groups
        } else if (messages.isNotEmpty()) {
            // With exactly one message, the list's last element is also its only element.
            val message: NotificationMessage = messages.last()
            return listOf(MessageGroup(message.sender?.name ?: "", message))
        } else {
            return emptyList()
        }
    }

    private fun buildBigText(m: NotificationItem): CharSequence {
        val builder = SpannableStringBuilder()
        appendContentText(m, builder)
        removeTextAppearanceSpans(builder)
        return builder
    }

    /**
     * Collects wearable or direct actions, then smart actions, then the item's own actions, in
     * that order. Only the second and third sources are capped.
     */
    private fun buildActions(m: NotificationItem): MutableList<NotificationAction> {
        val notification: Notification = m.notification
        val inlineActions: List<Notification.Action> = m.channel.smartActions
        val originalActions: Collection<NotificationAction> = m.actions
        val context: Context = m.context
        val actions: MutableList<NotificationAction> = ArrayList()
        val maxActions: Int = 4
        val maxInline: Int = 2

        // Wearable-extender actions are used only before Nougat. When any of them convert, the
        // notification's direct actions are ignored.
        if (!SdkVersionFlags.isAtLeastNougat &&
            notification.extras.containsKey("android.wearable.EXTENSIONS")
        ) {
            @Suppress("DEPRECATION")
            val wearableActions: List<Notification.Action>? = Notification.WearableExtender(notification).actions
            if (wearableActions != null && wearableActions.isNotEmpty()) {
                // At most the first three entries are tried. Any entry that fromAction turns into
                // null is skipped, so fewer than three may be added.
                val end: Int = min(wearableActions.size, 3)
                for (i: Int in 0 until end) {
                    val notificationAction: NotificationAction? = NotificationAction.fromAction(wearableActions[i])
                    if (notificationAction != null) {
                        actions.add(notificationAction)
                    }
                }
            }
        }

        if (actions.isEmpty()) {
            val directActions: Array<out Notification.Action>? = notification.actions
            if (directActions != null && directActions.isNotEmpty()) {
                val end: Int = min(directActions.size, 3)
                for (i: Int in 0 until end) {
                    val notificationAction: NotificationAction? = NotificationAction.fromAction(directActions[i])
                    if (notificationAction != null) {
                        actions.add(notificationAction)
                    }
                }
            }
        }

        // This is the number of free smart-action slots: the total stays under maxActions and at
        // most maxInline are added. With three actions, min(1, 2) gives one slot; with zero
        // actions, min(4, 2) gives two.
        val x: Int = min(maxActions - actions.size, maxInline)
        if (x > 0 && inlineActions.isNotEmpty() && SdkVersionFlags.isAtLeastAndroid10) {
            val end: Int = min(inlineActions.size, x)
            for (i: Int in 0 until end) {
                actions.add(NotificationAction.fromActionWithIcon(inlineActions[i], context))
            }
        }
        // m.actions are appended after the capped sources without any limit, so the final list can
        // exceed maxActions.
        if (originalActions.isNotEmpty()) {
            actions.addAll(originalActions)
        }

        return actions
    }

    private fun appendContentText(m: NotificationItem, builder: SpannableStringBuilder) {
        val bundle: Bundle = m.extras
        val template: String? = m.template
        // The car-extender conversation applies only below Nougat and at Marshmallow or later.
        // When it produces text, it replaces every template body below.
        if (!SdkVersionFlags.isAtLeastNougat && bundle.containsKey("android.car.EXTENSIONS") &&
            SdkVersionFlags.isAtLeastMarshmallow && appendCarConversation(m, builder)
        ) {
            return
        }
        when (template) {
            Notification.BigTextStyle::class.java.name -> {
                val bigText: CharSequence? = bundle.getCharSequence("android.bigText")
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                }
                appendSummary(bundle, builder)
            }
            Notification.BigPictureStyle::class.java.name -> {
                // For BigPictureStyle, the expanded text is preferred, with the plain text as the
                // fallback.
                val bigText: CharSequence? = bundle.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                } else {
                    val text: CharSequence? = bundle.getCharSequence(Notification.EXTRA_TEXT)
                    if (!TextUtils.isEmpty(text)) {
                        builder.append(text)
                    }
                }
                appendSummary(bundle, builder)
            }
            Notification.InboxStyle::class.java.name -> {
                val lines: Array<out CharSequence>? = bundle.getCharSequenceArray("android.textLines")
                if (lines != null && lines.isNotEmpty()) {
                    for (i: Int in lines.indices) {
                        val line: CharSequence = lines[i]
                        if (!TextUtils.isEmpty(line)) {
                            builder.append(line)
                            if (i < lines.size - 1) {
                                // Consecutive lines are separated by a normal newline plus a
                                // half-size newline, giving a gap shorter than a full blank line.
                                // Empty lines are skipped entirely.
                                builder.append("\n").append("\n", relativeSizeSpan(), 0)
                            }
                        }
                    }
                }
                appendSummary(bundle, builder)
            }
            else -> {
                val text: CharSequence? = bundle.getCharSequence(Notification.EXTRA_TEXT)
                if (!TextUtils.isEmpty(text)) {
                    builder.append(text)
                }
            }
        }
    }

    private fun buildMessagingData(m: NotificationItem): MessageContent? {
        val bundle: Bundle = m.extras
        val context: Context = m.context
        val contact = m.isConversation()
        val accentColor: Int = m.accentColor()
        // Without a messages array, this returns null, so init falls back to template text and the
        // notification's own title and icon.
        val data: Array<Parcelable> = bundle.getParcelableArray("android.messages") ?: return null

        var title: CharSequence? = bundle.getCharSequence("android.conversationTitle")
        var icon: Drawable? = null
        // The builder type follows the image flag, because ImageSpans can only live in a
        // SpannableStringBuilder.
        val builder: Appendable = if (FeatureFlags.inlineMessageImages) SpannableStringBuilder() else StringBuilder()

        // The user's own person, used for groups without a sender
        @Suppress("DEPRECATION")
        val self: Lazy<Person?> = LauncherShortcuts.lazy {
            // The self person is read only when a group has no sender, so the name extra is never
            // parsed otherwise.
            bundle.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)?.let { Person.Builder().setName(it).build() }
        }

        val groups: List<MessageGroup> = groupMessages(NotificationMessage.fromParcelables(data))
        val _groups: Int = groups.size

        // A single sender in a non-conversation shows the sender as the title and the messages
        // without a name header. Conversations and multiple senders take the grouped path below.
        if (_groups == 1 && !contact) {
            val group: MessageGroup = groups.first()
            icon = if (SdkVersionFlags.isAtLeastPie) group.createDrawable(context, accentColor) else null

            val messageBuilder: Appendable = if (FeatureFlags.inlineMessageImages) SpannableStringBuilder() else StringBuilder()
            if (title == null || title.isEmpty()) {
                val sender: Person? = group.sender ?: self.value
                title = sender?.name
            }

            val lastIndex: Int = group.messages.lastIndex
            for ((i: Int, message: NotificationMessage) in group.messages.withIndex()) {
                messageBuilder.append(message.text ?: "")
                if (FeatureFlags.inlineMessageImages) {
                    appendMessageImage(messageBuilder as SpannableStringBuilder, message, context)
                }
                if (i != lastIndex) {
                    messageBuilder.append('\n')
                }
            }

            builder.append(messageBuilder as CharSequence)
        } else {
            val messageBuilder = SpannableStringBuilder()

            val lastIndex: Int = groups.lastIndex
            // Only the newest MAX_GROUPS groups are shown. With 13 groups, start is 3, so groups 3
            // to 12 are rendered.
            val start: Int = max(groups.size - MAX_GROUPS, 0)

            for (i: Int in start until groups.size) {
                val group: MessageGroup = groups[i]
                val sender: Person? = group.sender ?: self.value
                val appended: Boolean = appendMessage(messageBuilder, sender, group, context)
                if (appended && i != lastIndex) {
                    appendBlankLine(messageBuilder)
                }
            }

            if (contact) {
                // When builder is a StringBuilder, appending copies characters only, so the bold
                // names and half-size newlines are not kept.
                builder.append(messageBuilder)
            } else {
                if (SdkVersionFlags.isAtLeastPie) {
                    // In non-conversation chats, the avatar comes from the first group with a
                    // known sender. Conversations leave icon null, so init uses the large icon
                    // instead.
                    val foundGroup: MessageGroup? = groups.firstOrNull { it.sender != null }
                    if (foundGroup != null) {
                        icon = foundGroup.createDrawable(context, accentColor)
                    }
                }
                builder.append(messageBuilder)
            }

        }

        // Both builder types implement CharSequence, so this cast never fails.
        return MessageContent(title, builder as CharSequence, icon)
    }

    private fun loadBigPicture(bundle: Bundle, context: Context): Drawable? {
        if (bundle.containsKey(Notification.EXTRA_PICTURE)) {
            val bitmap: Bitmap? = bundle.getParcelable(Notification.EXTRA_PICTURE)
            if (bitmap != null) {
                val drawable: RoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                // The corner radius is read from a dimension resource in pixels and applied to the
                // rounded drawable.
                drawable.cornerRadius = context.resources.getDimension(R.dimen.notification_big_picture_corner_radius)
                return drawable
            }
        }
        return null
    }

    /**
     * The summary is appended only below Nougat, separated from existing text by a short gap. It
     * is appended with no gap when the builder is empty.
     */
    private fun appendSummary(bundle: Bundle, builder: SpannableStringBuilder) {
        if (!SdkVersionFlags.isAtLeastNougat) {
            val text: CharSequence? = bundle.getCharSequence("android.summaryText")
            if (text != null && text.isNotEmpty()) {
                if (builder.isNotEmpty()) {
                    builder.append("\n").append("\n", relativeSizeSpan(), 0)
                }
                builder.append(text)
            }
        }
    }

    private fun appendBlankLine(builder: SpannableStringBuilder) {
        builder.append('\n').append("\n", relativeSizeSpan(), 0)
    }

    /**
     * require throws IllegalArgumentException if the flag is off, so callers must check
     * FeatureFlags.inlineMessageImages first, as every caller here does.
     */
    private fun appendMessageImage(builder: SpannableStringBuilder, message: NotificationMessage, context: Context) {
        require(FeatureFlags.inlineMessageImages)
        if (message.hasImage()) {
            val drawable: Drawable? = message.loadImage(context)
            if (drawable != null) {
                // ImageSpan uses the drawable's bounds as its size, so every image is drawn at a
                // fixed 250 by 250 pixels, regardless of its source size.
                drawable.setBounds(0, 0, 250, 250)
                // The placeholder text "image" is covered by the ImageSpan and is not displayed
                // itself.
                builder.append("image", ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0)
            }
        }
    }

    private fun appendCarConversation(m: NotificationItem, builder: SpannableStringBuilder): Boolean {
        @Suppress("DEPRECATION")
        val convo: Notification.CarExtender.UnreadConversation? = Notification.CarExtender(m.notification).unreadConversation
        if (convo != null) {
            val participants: Array<out String>? = convo.participants
            val messages: Array<out String>? = convo.messages
            // Both arrays must be non-empty for this to return true. True then suppresses template
            // text, even if every string inside the arrays is empty.
            if (participants != null && participants.isNotEmpty() && messages != null && messages.isNotEmpty()) {
                val temp = StringBuilder()

                // Participant names are joined with ", " into a bold header line. For names X and
                // Y, the header is "X, Y" followed by a newline.
                for ((i: Int, s: String?) in participants.withIndex()) {
                    if (s != null && s.isNotEmpty()) {
                        temp.append(s)
                        if (i < convo.participants.size - 1) {
                            temp.append(", ")
                        }
                    }
                }
                if (temp.isNotEmpty()) {
                    builder.append(temp, boldSpan(), 0).append('\n')
                }

                for (i: Int in messages.indices) {
                    val s: String? = messages[i]
                    if (s != null && s.isNotEmpty()) {
                        // Each non-empty message except the last is preceded by a newline and
                        // followed by a half-size newline. Messages "hi" and "yo" after the header
                        // give a newline, "hi", a small newline, then "yo".
                        if (i < messages.size - 1) {
                            builder.append('\n')
                        }
                        builder.append(s)
                        if (i < messages.size - 1) {
                            builder.append("\n", relativeSizeSpan(), 0)
                        }
                    }
                }

                // The summary is appended here because returning true skips the template branches,
                // which would otherwise add it.
                appendSummary(m.extras, builder)

                return true
            }
        }
        return false
    }

    companion object {
        /**
         * This is the number of newest sender groups kept in the grouped messaging layout.
         */
        private const val MAX_GROUPS: Int = 10
        /**
         * This is the scale used for the newline spans that create short gaps between blocks.
         */
        private const val RELATIVE_SIZE: Float = 0.5f
        private const val BACKGROUND_TINT_ALPHA: Float = 0.92f
    }
}
