package dralalio.launcher.notification

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent

/** The notification dots' dialogs: asking for the listener access, the badge setting, a broken listener. */
class NotificationDialogFactory(private val manager: NotificationManager, private val core: CoreComponent) {

    fun showOnboarding() = core.dialogManager.show {
        setTitle(R.string.notification_onboarding_title)
        setMessage(R.string.notification_onboarding_desc)
        setPositiveButton(android.R.string.ok) { NotificationManager.openListenerSettings(it.context, it) }
        setCancelButton()
    }

    fun showEnableDots() = core.dialogManager.show {
        setTitle(R.string.notification_enable_dots_title)
        setMessage(R.string.notification_enable_dots_description)
        setPositiveButton(android.R.string.ok) { NotificationManager.openListenerSettings(it.context, it) }
        setCancelButton()
    }

    fun dismissOnboarding() = manager.setDotsEnabled(core as dralalio.launcher.core.FullCoreComponent, false)

    fun showSettings() = core.dialogManager.show {
        setTitle(R.string.notification_no_badge_access_title)
        setMessage(R.string.notification_no_badge_access_description)
        setPositiveButton(android.R.string.ok) { NotificationManager.openBadgeSettings(it.context, it) }
        setCancelButton()
    }

    fun showListenerBroken() = core.dialogManager.show {
        setTitle(R.string.missed_notification_access_title)
        setMessage(R.string.missed_notifications_access_description)
        setPositiveButton(android.R.string.ok) { NotificationManager.openListenerSettings(it.context, it) }
        setCancelButton()
    }
}
