/*
 * Opens web links for the launcher, either through a plain view intent with a launch animation or
 * through a styled custom tab. It can also append a clickable "learn more" link to text. Both
 * launch paths add task flags, show a not-available message when no handler exists, and send any
 * other failure to the error reporter. Tapping the appended link runs the same custom-tab path as
 * calling openCustomTab.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.content.Intent
import android.view.View
import dralalio.launcher.R
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import app.launcher.ErrorReporter
import app.launcher.addTaskFlags
import app.launcher.screenBounds

object LinkOpener {
    private fun createViewIntent(url: String?): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    fun openUrl(context: Context, url: String?, view: View?) {
        val intent = createViewIntent(url)
        intent.addTaskFlags()
        // Gives the target activity the tapped view's on-screen rectangle; this stays null when no
        // view is passed.
        intent.sourceBounds = view?.screenBounds
        // Falls back to a slide-in-from-bottom animation whenever the clip-reveal options come
        // back null.
        val options = ViewAnimations.makeClipRevealOptions(view) ?: ViewAnimations.makeSlideInBottomOptions(context)
        try {
            context.startActivity(intent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }

    fun openCustomTab(context: Context, url: String?) {
        val builder = CustomTabsIntent.Builder()
        // The tab slides up while the calling screen stays still; on exit it slides back down.
        builder.setStartAnimations(context, R.anim.activity_slide_in_bottom, R.anim.noop)
        builder.setExitAnimations(context, R.anim.noop, R.anim.activity_slide_out_bottom)
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.white))
        builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.app_background_color))
        builder.setShowTitle(true)
        val tab = builder.build()
        // Passes false to addTaskFlags, unlike the default call in openUrl.
        tab.intent.addTaskFlags(false)
        try {
            tab.launchUrl(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }

    fun appendLearnMoreLink(context: Context?, builder: SpannableStringBuilder?, url: String?) {
        val span = LinkSpan(context, url)
        // A null context or builder throws a NullPointerException here.
        builder!!.append(context!!.getText(R.string.learn_more), span, 0)
    }

    fun openUrlFromResource(context: Context, resId: Int, view: View?) {
        openUrl(context, context.getString(resId), view)
    }

    // Underlined, highlighted span that opens the url in a custom tab when clicked
    private class LinkSpan(private val context: Context?, private val url: String?) : ClickableSpan() {
        override fun onClick(view: View) {
            openCustomTab(context!!, url)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Needs a non-null context, because the colour is looked up from it each time the span
            // draws.
            ds.color = ContextCompat.getColor(context!!, R.color.highlighted_text)
            ds.isUnderlineText = true
        }
    }
}
