/*
 * Every entry point ends in logException, which writes to the error log under one tag, or in
 * showToast, which shows a short toast from a string resource, or in both. showError does both: it
 * logs the throwable, then tells the user only that something unknown failed. The other functions
 * are aliases of these two.
 */
package app.launcher

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import dralalio.launcher.R

/** Records errors in the log and tells the user, by a toast, what could not be done. */
object ErrorReporter {
    private const val TAG = "Launcher"

    fun logException(e: Throwable, message: String? = null) {
        // Without a message, the throwable's toString is the log text; the stack trace is logged
        // either way.
        Log.e(TAG, message ?: e.toString(), e)
    }

    fun record(e: Throwable, message: String) = logException(e, message)

    fun recordException(e: Throwable) = logException(e)

    fun reportException(e: Throwable) = logException(e)

    fun report(e: Throwable) = logException(e)

    fun report(context: Context, e: Throwable) = showError(context, e)

    fun reportException(context: Context, e: Throwable) = showError(context, e)

    fun reportUnknownError(context: Context, e: Throwable) = showError(context, e)

    /**
     * Passes the call to the given instance; since ErrorReporter is an object, that is this same
     * reporter.
     */
    fun showError(context: Context, e: Throwable, toasts: ErrorReporter) = toasts.showError(context, e)

    fun showError(context: Context, e: Throwable) {
        logException(e)
        showUnknownError(context)
    }

    fun showUnknownError(context: Context) = showToast(context, R.string.error_unknown)

    fun showAppNotAvailable(context: Context) = showToast(context, R.string.error_app_not_available)

    fun showLaunchError(context: Context) = showToast(context, R.string.error_launch)

    fun showActivityNotFound(context: Context) = showToast(context, R.string.activity_not_installed)

    fun reportActivityNotFound(context: Context) = showActivityNotFound(context)

    fun showStoreNotAvailable(context: Context) = showToast(context, R.string.error_store_not_available)

    fun showToast(context: Context, @StringRes text: Int) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
