/*
 * Turns a NotificationItem into display strings, computed once in init: the source app's label, a
 * title (stored in text), a body (stored in subText) and an optional relative-time formatter.
 * extractContent chooses the body by template. Messaging style shows the latest message, inbox
 * style shows the main text plus the last line at max priority, and any other template shows the
 * text only at max priority.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import dralalio.launcher.util.SdkVersionFlags

class NotificationContent(item: NotificationItem) {

    val appName: CharSequence?
    val text: CharSequence?
    val subText: CharSequence?
    val chronometer: RelativeTimeFormatter?
    val category: CharSequence get() = subText ?: ""

    init {
        val extras = item.extras
        val cxt = item.context
        val nWhen = item.whenTime

        appName = getAppName(extras, cxt)
        val (text, subText) = extractContent(item, appName)
        this.text = text
        this.subText = subText
        // getBoolean returns false for a missing key, so a formatter exists only when showing the
        // time is requested and the when time is non-zero.
        chronometer = if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN) && nWhen != 0L)
            RelativeTimeFormatter(item.context, nWhen)
        else null
    }

    private fun getAppName(extras: Bundle, context: Context): String? {
        // The "android.appInfo" key is preferred; when neither key holds an ApplicationInfo,
        // appName ends up null.
        val key =
            if (!extras.containsKey("android.appInfo")) "android.rebuild.applicationInfo" else "android.appInfo"
        val appInfo = extras.getParcelable<ApplicationInfo>(key)
        return if (appInfo != null) return context.packageManager.getApplicationLabel(appInfo)
            .toString() else null
    }

    private fun appendText(extras: Bundle, sb: StringBuilder) {
        val androidText = extras.getCharSequence(Notification.EXTRA_TEXT)
        // Null or empty text adds nothing, so the body never starts with a blank line.
        if (androidText != null && androidText.isNotEmpty()) sb.append(androidText).append('\n')
    }

    private fun extractContent(
        sbn: NotificationItem,
        defaultTitle: CharSequence?
    ): Pair<CharSequence?, CharSequence> {
        val extras = sbn.extras
        val template = sbn.template
        val isMaxPriority = sbn.isMaxPriority()
        var title = extras.getCharSequence(Notification.EXTRA_TITLE)
        // A title equal to the app name is dropped so the label is not shown twice.
        if (title == defaultTitle) title = null
        val sb = StringBuilder()
        // The MessagingStyle branch needs Nougat or later and a template name matching that class
        // exactly.
        if (SdkVersionFlags.isAtLeastNougat && Notification.MessagingStyle::class.java.name == template) {
            extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.let {
                NotificationMessage.fromParcelables(it)
            }?.apply {
                if (isNotEmpty()) {
                    // Only the newest message is shown, and the earlier ones are ignored.
                    val message = last()
                    val senderName = message.sender?.name
                    val conversationTitle =
                        extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                    val isGroup = conversationTitle?.isNotEmpty() == true
                    var shownTitle: CharSequence? = null
                    // For example, a one-to-one chat titled Alex whose last sender is Alex keeps
                    // no title, giving the body "Alex: hi". In a group the title is dropped and
                    // the conversation title leads the body instead.
                    if (!isGroup && senderName != title) shownTitle = title
                    if (isGroup) {
                        sb.append(conversationTitle).append('\n')
                    }
                    if (senderName != null && senderName.isNotEmpty()) {
                        sb.append(senderName).append(": ")
                    }
                    sb.append(message.text ?: "")
                    // This replaces the title even with null, so a messaging notification with
                    // messages can end up with no title.
                    title = shownTitle
                }
            }

        } else if (Notification.InboxStyle::class.java.name == template) {
            appendText(extras, sb)
            // Inbox lines are added only at max priority, and then only the last one.
            if (isMaxPriority) {
                extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.also {
                    it.lastOrNull()?.also {
                        sb.append(it)
                    }
                }
            }
        } else if (isMaxPriority) {
            //If the notification is highly important we show the content
             appendText(extras, sb)
        }
        // The body is an empty string when no branch added anything.
        return Pair(title, sb.toString())
    }
}
