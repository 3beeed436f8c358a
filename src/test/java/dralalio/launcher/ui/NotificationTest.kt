package dralalio.launcher.ui

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.ShadowSnoozingListener
import dralalio.launcher.ShadowTransportControls
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.NotificationListener
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The system's part: the access granted in the secure settings, the listener bound, notifications posted with their ranking.
@RunWith(RobolectricTestRunner::class)
class NotificationTest : LauncherDriver() {
    private var bound: NotificationListener? = null

    @After
    fun unbind() { bound?.onListenerDisconnected() }

    private fun listener(activity: HomeActivity, dots: Boolean = true): NotificationListener {
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", ComponentName(context, NotificationListener::class.java).flattenToString())
        LauncherApplication.getComponent(activity).preferences.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", dots).apply()
        return Robolectric.buildService(NotificationListener::class.java).create().get().also { bound = it; it.onListenerConnected(); idle(activity) }
    }

    private fun post(activity: HomeActivity, service: NotificationListener, app: String, id: Int, importance: Int = 3, build: Notification.Builder.() -> Unit): StatusBarNotification {
        val notification = Notification.Builder(context.createPackageContext(app, 0), "chat").setSmallIcon(android.R.drawable.ic_dialog_info).apply(build).build()
        val sbn = StatusBarNotification(app, app, id, null, 10_000, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())
        val ranking = Ranking().apply {
            populate(sbn.key, 0, true, 0, 0, importance, null, null, NotificationChannel("chat", "Chat", importance), null, null, false, 0, false, 0, false, null, null, false, false, false, null, 0, false, 0, false)
        }
        service.onNotificationPosted(sbn, RankingMap(arrayOf(ranking)))
        idle(activity)
        return sbn
    }

    @Test
    fun aNotificationPutsItsPreviewOnTheAppsRowUntilItGoesOrTheDotsAreOff() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val service = listener(activity)
        val sbn = post(activity, service, "com.example.mail", 1) { setContentTitle("Anna").setContentText("See you at noon").setCategory(Notification.CATEGORY_MESSAGE) }
        assertEquals(listOf("Mail", "See you at noon"), rows(activity).last())
        service.onNotificationRemoved(sbn, null, NotificationListenerService_REASON_CANCEL)
        idle(activity)
        assertEquals(listOf("Mail"), rows(activity).last())

        post(activity, service, "com.example.mail", 2) { setContentText("Lunch?").setCategory(Notification.CATEGORY_MESSAGE) }
        assertEquals(listOf("Mail", "Lunch?"), rows(activity).last())
        LauncherApplication.getComponent(activity).preferences.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false).apply()
        idle(activity)
        assertEquals(listOf("Mail"), rows(activity).last())
        post(activity, service, "com.example.mail", 3) { setContentText("Hello?").setCategory(Notification.CATEGORY_MESSAGE) }
        assertEquals(listOf("Mail"), rows(activity).last())
    }

    @Test
    fun withoutAccessTheDotsSwitchAsksForItAndTheHomeCardOpensTheListenerSettings() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val settings = openSettings(activity, "Mail")
        tapIn(settings, activity, "Features")
        tapIn(settings, activity, "Notification dots")
        assertTrue(LauncherApplication.getComponent(activity).notificationController.isDotsEnabled())
        settings.finish()
        idle(activity)
        assertEquals(listOf(context.getString(R.string.notification_enable_dots_description), context.getString(R.string.notification_enable_dots_title)), rows(activity).first())
        click(activity, context.getString(R.string.notification_enable_dots_title))
        click(activity, "OK")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun withBatchingOnDismissibleLowPriorityNotificationsAreSnoozedUntilTheWindowEnds() {
        val zone = TimeZone.getDefault()
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY]
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour))) // noon here: inside the 10 to 19 window
        try {
            val activity = home(listOf("Mail"), "Mail", "News")
            val service = listener(activity)
            val early = post(activity, service, "com.example.news", 1, 2) { setContentText("Headlines") }
            assertTrue(ShadowSnoozingListener.snoozed.isEmpty())
            val settings = openSettings(activity, "Mail")
            tapIn(settings, activity, "Features")
            tapIn(settings, activity, "Batch low-priority notifications")
            val late = post(activity, service, "com.example.news", 2, 2) { setContentText("More") }
            post(activity, service, "com.example.mail", 3, 4) { setContentText("Urgent").setCategory(Notification.CATEGORY_MESSAGE) }
            val untilSeven = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 19); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis - System.currentTimeMillis()
            assertEquals(setOf(early.key, late.key), ShadowSnoozingListener.snoozed.keys)
            assertTrue(ShadowSnoozingListener.snoozed.values.all { Math.abs(it - untilSeven) < 60_000 })
            assertEquals(listOf("Mail", "Urgent"), rows(activity).last())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun anActiveMediaSessionShowsThePlayerRowWhoseButtonsReachItsTransportControls() {
        val activity = home(listOf("Mail"), "Mail", "Music")
        val service = listener(activity)
        val session = MediaSession(context, "player")
        val controller = MediaController(context, session.sessionToken)
        shadowOf(controller).setPackageName("com.example.music")
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build())
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build())
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
        post(activity, service, "com.example.music", 7, 2) { setContentTitle("Song").setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)) }
        assertEquals(listOf("Song", "Band"), rows(activity)[2])
        activity.findViewById<View>(R.id.musicPlayPause).performClick()
        activity.findViewById<View>(R.id.musicSkipNext).performClick()
        assertEquals(listOf("play", "next"), ShadowTransportControls.received)
    }

    companion object { const val NotificationListenerService_REASON_CANCEL = 2 }
}
