package dralalio.launcher.ui

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.IPinItemRequest
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Icon
import android.os.Bundle
import android.view.View
import android.widget.TextView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.shortcut.AddItemActivity
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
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
    private val icon get() = Icon.createWithResource(context, android.R.drawable.sym_def_app_icon)
    private val compose = Intent(Intent.ACTION_SEND).setPackage("com.example.mail")

    /** Mail, the launcher being the shortcut host. */
    private fun installMail() = HostApps.install("Mail").also { shadowOf(apps).setHasShortcutHostPermission(true) }

    /** Mail publishes its Compose shortcut. */
    private fun publishCompose() {
        // The shortcut is built in Mail's package context so that it belongs to Mail.
        // installMail() must have run first.
        shadowOf(apps).addDynamicShortcut(ShortcutInfo.Builder(context.createPackageContext("com.example.mail", 0), "compose")
            .setShortLabel("Compose").setIcon(icon).setLongLabel("Compose a message").setIntent(compose)
            .setActivity(ComponentName("com.example.mail", "com.example.mail.MainActivity")).build())
    }

    /** Mail's row on home, with a notification: its long-press popup's rows. */
    private fun popup(activity: HomeActivity): List<String> {
        // A notification is posted so that the popup lists it above the shortcuts.
        post(activity, listener(activity), "com.example.mail", 1) { setContentText("See you at noon").setCategory(Notification.CATEGORY_MESSAGE) }
        // Mail is home's last row; the long press opens its popup.
        row(activity, *rows(activity).last().toTypedArray()).performLongClick()
        idle(activity)
        // The action list is laid out before its texts are read.
        return texts(layOut(activity.findViewById(R.id.action_list)))
    }

    @Test
    fun theLongPressPopupListsTheShortcutsThatTheAppPublishesAndATapStartsOne() {
        installMail()
        val activity = home(listOf("Mail"), "Camera")
        publishCompose() // LauncherApps tells the launcher, which syncs the app's shortcuts a second later
        idle(activity)
        // The notification's text comes first, then the app's shortcut.
        assertEquals(listOf("See you at noon", "Compose"), popup(activity))
        click(activity, "Compose")
        assertEquals(compose.action, shadowOf(activity.application).nextStartedActivity.action)
    }

    /** Mail asks to pin its Note shortcut: the system's request (IPinItemRequest), which pins it when accepted. */
    private fun noteRequest(): Intent {
        val note = ShortcutInfo.Builder(context.createPackageContext("com.example.mail", 0), "note").setShortLabel("Note").setIcon(icon)
            .setIntent(Intent(Intent.ACTION_EDIT).setPackage("com.example.mail")).setActivity(ComponentName("com.example.mail", "com.example.mail.MainActivity")).build()
        val inner = object : IPinItemRequest.Stub() {
            override fun isValid() = true
            // Accepting marks the note pinned and publishes it to the host, so the later pinned
            // query finds it. Returning true reports that the pin was accepted.
            override fun accept(options: Bundle?) = true.also { note.addFlags(ShortcutInfo.FLAG_PINNED); shadowOf(apps).addDynamicShortcut(note) }
            override fun getShortcutInfo() = note
            // Both are null because this request carries a shortcut, not a widget.
            override fun getAppWidgetProviderInfo() = null
            override fun getExtras() = null
        }
        // PinItemRequest has no public constructor. It is built by reflection from the binder stub
        // and the shortcut request type.
        val request = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest::class.java,
            ReflectionHelpers.ClassParameter.from(IPinItemRequest::class.java, inner), ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT))
        // The explicit class sends the confirmation straight to AddItemActivity, with the request
        // under EXTRA_PIN_ITEM_REQUEST.
        return Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).setClass(context, AddItemActivity::class.java).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)
    }

    @Test
    fun aPinRequestThatIsAcceptedIsStoredAndShowsInTheAppListAndOneDeclinedLeavesNothing() {
        installMail()
        val home = home(listOf("Mail"), "Camera")
        val shortcuts = LauncherApplication.getComponent(home).database.shortcutDao()
        // Each confirmation gets a fresh request, so nothing accepted or declined carries over.
        val declined = Robolectric.buildActivity(AddItemActivity::class.java, noteRequest()).setup().get()
        declined.findViewById<View>(R.id.cancelButton).performClick()
        idle(home)
        // getAllShortcuts, not just the pinned ones, shows that cancelling stores no row at all.
        assertEquals(emptyList<String>(), shortcuts.getAllShortcuts().map { it.label })
        val added = Robolectric.buildActivity(AddItemActivity::class.java, noteRequest()).setup().get()
        // This shows the shortcut's id "note", not its label "Note".
        assertEquals("note", added.findViewById<TextView>(R.id.idTextView).text.toString())
        added.findViewById<View>(R.id.addBtn).performClick()
        idle(home)
        assertEquals(listOf("Note"), shortcuts.getPinnedShortcuts().map { it.label })
        openAppList(home)
        // Only the single-label rows are kept; the pinned shortcut is listed after its app.
        assertEquals(listOf("Mail", "Note"), rows(home).filter { it.singleOrNull() in setOf("Mail", "Note") }.flatten())
    }

    @Test
    fun aPinnedShortcutStartsAndUnpinningRemovesItFromTheTableAndTheHost() {
        installMail()
        val home = home(listOf("Mail"), "Camera")
        val confirm = Robolectric.buildActivity(AddItemActivity::class.java, noteRequest()).setup()
        confirm.get().findViewById<View>(R.id.addBtn).performClick()
        confirm.pause().stop().destroy() // home comes to the front, the confirmation (noHistory) ends
        idle(home)
        openAppList(home)
        click(home, "Note")
        assertEquals(Intent.ACTION_EDIT, shadowOf(home.application).nextStartedActivity.action)
        row(home, "Note").performLongClick()
        idle(home)
        click(home, "Remove shortcut")
        // "Continue" confirms the removal prompt; without it nothing is removed.
        click(home, "Continue")
        idle(home)
        assertEquals(emptyList<String>(), LauncherApplication.getComponent(home).database.shortcutDao().getAllShortcuts().map { it.label })
        // Removal must clear both the launcher's table and the host's pinned set.
        assertEquals(emptyList<String>(), apps.getShortcuts(LauncherApps.ShortcutQuery().setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED), android.os.Process.myUserHandle())!!.map { it.id })
    }

    /** Mail's create-shortcut activity returns a legacy shortcut (EXTRA_SHORTCUT_INTENT) opening [data]. */
    private fun createNote(home: HomeActivity, settings: SettingsActivity, data: String) {
        tapIn(settings, home, context.getString(R.string.add_shortcut))
        // The picker's last two rows are Mail and its create-shortcut entry.
        assertEquals(listOf("Mail", "New note"), rows(home).flatten().takeLast(2))
        click(home, "New note")
        // The entry is started for a result, and the legacy shortcut comes back through that
        // result.
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(ComponentName("com.example.mail", "com.example.mail.CreateShortcut"), started.intent.component)
        // EXTRA_SHORTCUT_NAME and EXTRA_SHORTCUT_INTENT are deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        shadowOf(home).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note: $data")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_VIEW, android.net.Uri.parse(data)).setPackage("com.example.mail")))
        idle(home)
    }

    @Test
    fun theAddShortcutPickerListsTheCreateShortcutActivitiesAndStoresTheResultUnlessItsIntentHoldsANewline() {
        HostApps.installShortcutConfig(installMail(), "New note")
        val home = home(listOf("Mail"), "Camera")
        val settings = openSettings(home, "Mail")
        tapIn(settings, home, "Features")
        createNote(home, settings, "mail://notes/1")
        // This intent's data holds a newline, so it must not be stored; the assertion below finds
        // only the first note.
        createNote(home, settings, "mail://notes/2\nx")
        assertEquals(listOf("Note: mail://notes/1"), LauncherApplication.getComponent(home).database.shortcutDao().getAllShortcuts().map { it.label })
        // Back leaves the picker before the app list opens.
        home.onBackPressed()
        openAppList(home)
        click(home, "Note: mail://notes/1")
        assertEquals("mail://notes/1", shadowOf(home.application).nextStartedActivity.dataString)
    }
}
