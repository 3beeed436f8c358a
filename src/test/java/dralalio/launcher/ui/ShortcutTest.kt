package dralalio.launcher.ui

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import dralalio.launcher.HostApps
import dralalio.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Shortcuts: the apps' shortcuts are the host's (Robolectric's LauncherApps), the launcher being the shortcut host.
@RunWith(RobolectricTestRunner::class)
class ShortcutTest : LauncherDriver() {
    private val apps get() = context.getSystemService(LauncherApps::class.java)
    private val compose = Intent(Intent.ACTION_SEND).setPackage("com.example.mail")

    /** Mail, the launcher being the shortcut host. */
    private fun installMail() {
        shadowOf(apps).setHasShortcutHostPermission(true)
        HostApps.install("Mail")
    }

    /** Mail publishes its Compose shortcut. */
    private fun publishCompose() {
        shadowOf(apps).addDynamicShortcut(ShortcutInfo.Builder(context.createPackageContext("com.example.mail", 0), "compose")
            .setShortLabel("Compose").setLongLabel("Compose a message").setIntent(compose)
            .setActivity(ComponentName("com.example.mail", "com.example.mail.MainActivity")).build())
    }

    /** Mail's row on home, with a notification: its long-press popup's rows. */
    private fun popup(activity: HomeActivity): List<String> {
        post(activity, listener(activity), "com.example.mail", 1) { setContentText("See you at noon").setCategory(Notification.CATEGORY_MESSAGE) }
        row(activity, *rows(activity).last().toTypedArray()).performLongClick()
        idle(activity)
        return texts(layOut(activity.findViewById(R.id.action_list)))
    }

    @Test
    fun theLongPressPopupListsTheShortcutsThatTheAppPublishesAndATapStartsOne() {
        installMail()
        val activity = home(listOf("Mail"), "Camera")
        publishCompose() // LauncherApps tells the launcher, which syncs the app's shortcuts a second later
        idle(activity)
        assertEquals(listOf("See you at noon", "Compose"), popup(activity))
        click(activity, "Compose")
        assertEquals(compose.action, shadowOf(activity.application).nextStartedActivity.action)
    }
}
