/*
 * Shows the Play in-app review flow, at most once a week unless forced. It first requests review
 * info, and on success hands the result to activities the hub supplies, launches the flow there,
 * records the time, and runs the optional callback once launching finishes.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.savesystem.AppEnvironment
import dralalio.launcher.util.LauncherShortcuts
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.OnCompleteListener

class RatePrompt(
    private val host: ActivityEventHub,
    private val context: Context,
    private val preferences: SharedPreferences,
    private val settings: AppEnvironment) {
    private val reviewManager: ReviewManager by LauncherShortcuts.lazy {
        ReviewManagerFactory.create(context)
    }

    fun showRatePrompt(provider: (() -> Unit)? = null, force: Boolean = false) {
        // Taken before the async request, so the stored time is when the prompt was asked for, not
        // when it appeared.
        val now = System.currentTimeMillis()
        // At most one prompt per week unless forced
        if (now - preferences.getLong("dralalio.launcher.key.LAST_RATE_PROMPT_SHOWN_DATE", 0L) < 60L * 60L * 1000L * 24L * 7L && !force) return
        // A missing setting counts as off, since null is not true.
        if (settings.getBoolean("show_rate_prompt") != true) return
        reviewManager.requestReviewFlow().addOnCompleteListener(OnCompleteListener {
            if (!it.isSuccessful) return@OnCompleteListener
            host.notifyActivities { reference ->
                val activity = reference.get() ?: return@notifyActivities
                val task = reviewManager.launchReviewFlow(activity, it.result)
                val editor = preferences.edit()
                editor.putLong("dralalio.launcher.key.LAST_RATE_PROMPT_SHOWN_DATE", now)
                editor.apply()
                if (provider != null) {
                    task.addOnCompleteListener {
                        provider()
                    }
                }
            }
        })
    }

    companion object
}
