package dralalio.launcher.ui

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ItemAdapter
import app.launcher.ItemMoveListener
import dralalio.launcher.R
import dralalio.launcher.ShadowSnoozingListener
import dralalio.launcher.ShadowTransportControls
import dralalio.launcher.core.LauncherApplication
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The system's part: the access granted in the secure settings, the listener bound, notifications posted with their ranking.
@RunWith(RobolectricTestRunner::class)
class NotificationTest : LauncherDriver() {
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
    fun withoutAccessTheDotsAskForItAndTheHomeCardOpensTheListenerSettings() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        LauncherApplication.getComponent(activity).preferences.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true).apply()
        idle(activity)
        assertTrue(rows(activity).contains(listOf(context.getString(R.string.notification_enable_dots_description), context.getString(R.string.notification_enable_dots_title))))
        click(activity, context.getString(R.string.notification_enable_dots_title))
        click(activity, "OK")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun theFeaturesSwitchTurnsTheDotsOnAndOff() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val dots = LauncherApplication.getComponent(activity).notificationController
        val settings = openSettings(activity, "Mail")
        tapIn(settings, activity, "Features")
        tapIn(settings, activity, context.getString(R.string.notification_dots))
        assertTrue(dots.isDotsEnabled())
        tapIn(settings, activity, context.getString(R.string.notification_dots))
        assertFalse(dots.isDotsEnabled())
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
        playMedia(activity, service, "com.example.music", PlaybackState.STATE_PAUSED,
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build())
        assertEquals(listOf("Song", "Band"), rows(activity)[1])
        activity.findViewById<View>(R.id.musicPlayPause).performClick()
        activity.findViewById<View>(R.id.musicSkipNext).performClick()
        assertEquals(listOf("play", "next"), ShadowTransportControls.received)
    }

    /** A long press on the favourite's row, with its notifications, opens the popup; its list laid out on a phone's screen. */
    private fun popup(activity: HomeActivity): RecyclerView {
        row(activity, *rows(activity).last().toTypedArray()).performLongClick()
        idle(activity)
        layOut(activity.window.decorView, 2400)
        return activity.findViewById(R.id.action_list)
    }

    @Test
    fun theLongPressPopupListsTheExpandedNotificationsAndASwipeDismissesOne() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val service = listener(activity)
        val chat = post(activity, service, "com.example.mail", 1) {
            setCategory(Notification.CATEGORY_MESSAGE).setStyle(Notification.MessagingStyle(Person.Builder().setName("Me").build())
                .addMessage("Hi", 1000L, Person.Builder().setName("Anna").build())
                .addMessage("Lunch?", 2000L, Person.Builder().setName("Anna").build())
                .addMessage("Yes", 3000L, Person.Builder().setName("Bob").build()))
        }
        post(activity, service, "com.example.mail", 2) { setContentTitle("News").setStyle(Notification.BigTextStyle().bigText("A long text about many things")) }
        val list = popup(activity)
        assertEquals(listOf(listOf("Anna\nHi\nLunch?\n\nBob\nYes"), listOf("A long text about many things", "News")),
            (0 until list.childCount).map { texts(list.getChildAt(it)) })
        val holder = list.findViewHolderForAdapterPosition(0) as ItemAdapter.BaseViewHolder
        assertTrue(holder.canSwipe())
        (list.adapter as ItemMoveListener).onItemDismissed(holder) // what the popup's ItemTouchHelper does on a swipe
        assertTrue(service.activeNotifications.none { it.key == chat.key })
    }

    @Test
    fun aQuickReplyPutsTheTextIntoTheRemoteInputResultsOfTheReplyIntent() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val service = listener(activity)
        val reply = PendingIntent.getBroadcast(context, 0, Intent("com.example.mail.REPLY"), PendingIntent.FLAG_MUTABLE)
        post(activity, service, "com.example.mail", 1) {
            setContentTitle("Anna").setContentText("Lunch?").setCategory(Notification.CATEGORY_MESSAGE)
                .addAction(Notification.Action.Builder(null, "Reply", reply).addRemoteInput(RemoteInput.Builder("answer").setLabel("Reply").build()).build())
        }
        popup(activity)
        val field = activity.findViewById<EditText>(R.id.edit_text)
        assertTrue(field.isShown)
        field.setText("At noon")
        activity.findViewById<View>(R.id.send_button).performClick()
        idle(activity)
        val sent = shadowOf(context).broadcastIntents.single { it.action == "com.example.mail.REPLY" }
        assertEquals("At noon", RemoteInput.getResultsFromIntent(sent).getCharSequence("answer").toString())
    }

    @Test
    fun theSmartActionsOfATextShowAsAtMostTwoChips() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val service = listener(activity)
        val actions = listOf("Call", "Map", "Copy").map { Notification.Action.Builder(null, it, PendingIntent.getActivity(context, 0, Intent(it), PendingIntent.FLAG_IMMUTABLE)).build() }
        post(activity, service, "com.example.mail", 1, smartActions = actions) { setContentText("Call me at 555-0100, I am at 1600 Amphitheatre Parkway").setCategory(Notification.CATEGORY_MESSAGE) }
        post(activity, service, "com.example.mail", 2) { setContentText("See you").setCategory(Notification.CATEGORY_MESSAGE) }
        val list = popup(activity)
        val chips = (0 until list.childCount).flatMap { row -> list.getChildAt(row).findViewById<ViewGroup>(R.id.action_chip_group).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } } }
        assertEquals(listOf("Call", "Map"), chips)
    }

    companion object { const val NotificationListenerService_REASON_CANCEL = 2 }
}
