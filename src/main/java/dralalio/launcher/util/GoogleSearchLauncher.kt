/*
 * Opens three parts of the Google search app: text assist, its search activity and voice command.
 * Each method aims an intent at that package and starts it from the given context in a new task. A
 * missing activity or a rejected intent shows an app-not-available message, and any other failure
 * is reported as an unknown error.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.launcher.ErrorReporter

object GoogleSearchLauncher {

    @SuppressLint("WrongConstant")
    fun openGoogleAssistant(context: Context) {
        try {
            // The clear-task flag makes the assist screen start in a fresh task instead of
            // returning to an old one, and the slide-in options come from ViewAnimations.
            context.startActivity(
                Intent("com.google.android.googlequicksearchbox.TEXT_ASSIST")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .setPackage("com.google.android.googlequicksearchbox")
            , ViewAnimations.makeSlideInBottomOptions(context))
        } catch (e: ActivityNotFoundException) {
            // Catch order matters: the two specific exceptions must come before the general
            // Exception, or the general handler would report them as unknown errors.
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: IllegalArgumentException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }

    fun launchGoogleSearch(context: Context) {
        val googleSearchComponentName = ComponentName(
            "com.google.android.googlequicksearchbox",
            "com.google.android.googlequicksearchbox.SearchActivity"
        )

        try {

            // ACTION_MAIN with the launcher category and reset-task flag starts the search
            // activity the same way a home screen opens an app.
            val launchIntent = Intent(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(googleSearchComponentName)

            ContextCompat.startActivity(context, launchIntent, null)

        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: IllegalArgumentException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }

    fun startVoiceCommand(context: Context) {
        try {

            // Only the package is fixed here, so the system chooses which of that package's
            // activities handles the voice command action.
            val launchIntent = Intent("android.intent.action.VOICE_COMMAND")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .setPackage("com.google.android.googlequicksearchbox")

            val options = null

            ContextCompat.startActivity(context, launchIntent, options)

        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: IllegalArgumentException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }
}
