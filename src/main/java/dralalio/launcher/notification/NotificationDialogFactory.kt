/*
 * Builds each notification-dot dialog through one helper: a title, a message, an OK button that
 * opens a system settings page and a cancel button. Three dialogs open the listener settings and
 * one opens the badge settings. Dismissing onboarding turns the dots off instead of showing a
 * dialog.
 */
package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent

/** The notification dots' dialogs: asking for the listener access, the badge setting, a broken listener. */
class NotificationDialogFactory(private val manager: NotificationManager, private val core: CoreComponent) {
    val launcher get() = core
    val context get() = core.context

    fun showOnboarding() = showSettingsDialog(R.string.notification_onboarding_title, R.string.notification_onboarding_desc) {
        NotificationManager.openListenerSettings(it.context, it)
    }

    fun showEnableDots() = showSettingsDialog(R.string.notification_enable_dots_title, R.string.notification_enable_dots_description) {
        NotificationManager.openListenerSettings(it.context, it)
    }

    /**
     * Turns the dots off through the manager, so onboarding is not offered again while they stay
     * off.
     */
    fun dismissOnboarding() = manager.setDotsEnabled(core as dralalio.launcher.core.FullCoreComponent, false)

    fun showSettings() = showSettingsDialog(R.string.notification_no_badge_access_title, R.string.notification_no_badge_access_description) {
        NotificationManager.openBadgeSettings(it.context, it)
    }

    fun showListenerBroken() = showSettingsDialog(R.string.missed_notification_access_title, R.string.missed_notifications_access_description) {
        NotificationManager.openListenerSettings(it.context, it)
    }

    /** A dialog whose OK button opens the system settings page that [openSettings] starts. */
    private fun showSettingsDialog(title: Int, message: Int, openSettings: (View) -> Unit) = core.dialogManager.show {
        setTitle(title)
        setMessage(message)
        // The clicked view is passed on, and the callers take the context for the settings screen
        // from it.
        setPositiveButton(android.R.string.ok) { openSettings(it) }
        setCancelButton()
    }
}
