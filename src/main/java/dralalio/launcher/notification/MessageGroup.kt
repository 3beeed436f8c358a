/*
 * Groups notification messages under one conversation title and draws an avatar for their sender.
 * The sender is fixed by the first message given to the constructor, and addMessage appends later
 * messages without comparing their sender. createDrawable uses the sender's own icon when it
 * loads, and otherwise falls back to a letter badge.
 */
package dralalio.launcher.notification

import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import app.launcher.LetterBadgeDrawable
import dralalio.launcher.R

/**
 * Holds a group of messages which come from the same sender.
 */
class MessageGroup(private val conversationTitle: CharSequence, message: NotificationMessage) {
    /**
     * The list starts with room for six entries and already holds the constructor's message.
     */
    val messages: MutableList<NotificationMessage> = ArrayList<NotificationMessage>(6).apply { add(message) }
    val sender: androidx.core.app.Person? = message.sender

    fun createDrawable(context: Context, size: Int): Drawable? {
        if (sender != null) {
            // A loaded icon wins at once; a missing icon or a failed load falls through to the
            // letter badge.
            sender.icon?.loadDrawable(context)?.let { return it }

            val title = sender.name
            if (title?.isNotEmpty() == true) {
                // The badge shows the name's first character, white on the notification_sender
                // color, with square bounds; for example, size 48 gives bounds 0,0,48,48.
                return LetterBadgeDrawable(
                    context,
                    title.first(),
                    Color.WHITE,
                    ContextCompat.getColor(context, R.color.notification_sender)
                ).apply { setBounds(0, 0, size, size) }
            }
        }
        // Reached when there is no sender, or when the sender has neither a usable icon nor a
        // non-empty name.
        return null
    }

    fun addMessage(message: NotificationMessage) {
        messages.add(message)
    }

    override fun toString(): String {
        return "AAL53xy6dtM9dEEU(JgLz=" + this.conversationTitle + ", PgLkyBiv=" + this.sender + ", IAL53xy6duc=" + this.messages + ")"
    }

    companion object
}
