/*
 * Wraps either a notification action or a remote action into one shape: the source action if there
 * is one, a title, an icon and a pending intent. The constructor is private, so callers build
 * instances only through the companion factories. fromAction skips the icon and rejects actions
 * without a title. fromRemoteAction loads the icon and drops it if loading fails. fromCompat
 * converts a platform RemoteAction first, and fromActionWithIcon loads the icon of a notification
 * action.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.app.RemoteActionCompat

class NotificationAction private constructor(
        val action: Notification.Action?,
        val title: CharSequence?,
        val icon: Drawable?,
        val intent: PendingIntent?) {

    companion object {
        fun fromAction(action: Notification.Action): NotificationAction? {
            // When the title is null this returns null rather than an action, so untitled actions
            // never get wrapped.
            return action.title?.let {
                NotificationAction(action, it, null, action.actionIntent)
            }
        }

        fun fromRemoteAction(compat: RemoteActionCompat, context: Context): NotificationAction {
            val icon = try {
                compat.icon.loadDrawable(context)
            } catch (e: NullPointerException) {
                null
            }.let {
                // A BitmapDrawable that has no bitmap is treated the same as having no icon.
                if (it is BitmapDrawable && it.bitmap == null) null else it
            }
            return NotificationAction(null, compat.title, icon, compat.actionIntent)
        }

        fun fromCompat(action: android.app.RemoteAction, context: Context) =
            fromRemoteAction(RemoteActionCompat.createFromRemoteAction(action), context)

        fun fromActionWithIcon(action: Notification.Action, context: Context): NotificationAction {
            // Unlike fromAction, this keeps actions whose title is null, and the icon is null when
            // the action has none.
            return NotificationAction(action, action.title, action.getIcon()?.loadDrawable(context),
                    action.actionIntent)
        }
    }

}
