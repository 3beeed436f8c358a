package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.view.View

/** Shares a text through the system's share sheet. */
object ShareHelper {
    fun shareText(context: Context, text: String, subject: String, chooserTitle: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        context.startActivity(Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Shares the launcher's store link. */
    fun shareApp(context: Context) {
        val name = context.getString(dralalio.launcher.R.string.app_name)
        shareText(context, "https://play.google.com/store/apps/details?id=${context.packageName}", name,
            context.getString(dralalio.launcher.R.string.action_share_app))
    }

    /** Opens a mail to the developers in the user's mail app. */
    fun sendFeedbackEmail(context: Context) {
        val intent = mailToDevelopers(context, context.getString(dralalio.launcher.R.string.app_name))
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Opens a mail to the developers with [subject] and [body] in the user's mail app. */
    fun sendEmail(context: Context, subject: String, body: String, view: View) {
        val intent = mailToDevelopers(context, subject).putExtra(Intent.EXTRA_TEXT, body)
        context.startActivity(Intent.createChooser(intent, null), ViewAnimations.makeClipRevealOptions(view))
    }

    private fun mailToDevelopers(context: Context, subject: String) = Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(dralalio.launcher.R.string.feedback_email)))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
}
