/*
 * Wraps a notification's reply action with its pending intent and remote input, and sends typed
 * text back through that intent.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import app.launcher.ErrorReporter
import dralalio.launcher.core.LauncherComponent

class QuickReplyAction(
    val notification: NotificationItem,
    val sender: NotificationAction,
    val action: Notification.Action,
    private val pendingIntent: PendingIntent,
    private val remoteInput: RemoteInput,
    val choices: List<CharSequence>
) {

    /**
     * Forwards to the component-based overload, using the activity's app component.
     */
    fun sendReply(activity: dralalio.launcher.ui.BaseActivity, sequence: CharSequence) = sendReply(activity.appComponent, sequence)

    fun sendReply(launcher: LauncherComponent, sequence: CharSequence) {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val bundle = Bundle()
        bundle.putString(remoteInput.resultKey, sequence.toString())
        // The text is stored under the remote input's result key and attached for all of the
        // action's remote inputs. The intent is then used as fill-in when the pending intent
        // fires.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, bundle)
        try {
            pendingIntent.send(launcher.context, 0, intent)
        } catch (e: PendingIntent.CanceledException) {
            ErrorReporter.showUnknownError(launcher.context)
        }
        // Logged whether or not the send succeeded; a cancelled intent only shows a generic error
        // first.
        launcher.eventLogger.logEvent("quick_reply_sent")
    }
}
