package dralalio.launcher.ui

import android.provider.Settings
import android.view.View
import android.widget.EditText
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Settings open from an app's menu; the menu stays with the home screen.
@RunWith(RobolectricTestRunner::class)
class SettingsTest : LauncherDriver() {
    @Test
    fun theRootListsItsSectionsEachOpensAndBackReturns() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val settings = openSettings(activity)
        // "Edit favorites" is in the filter but not in the expected list, so this also checks that
        // the root does not offer it: that menu stays with the home screen.
        assertEquals(listOf("Features", "Look and feel", "Upgrade to Pro", "Help", "Community", "Advanced"),
            texts(settings.window.decorView).filter { it in setOf("Features", "Look and feel", "Upgrade to Pro", "Help", "Community", "Advanced", "Edit favorites") })
        tapIn(settings, activity, "Community")
        tapIn(settings, activity, "Discord")
        // The link may be started through the settings activity or through the application
        // context, so the settings queue is read first and the context's when it is empty.
        assertTrue((shadowOf(settings).nextStartedActivity ?: shadowOf(context).nextStartedActivity).dataString!!.startsWith("https://"))
        // The first back leaves Community for the root. The back at 40 leaves Advanced, and the
        // back at 43, from the root, finishes the activity.
        settings.onBackPressed()
        idle(activity)
        tapIn(settings, activity, "Advanced")
        tapIn(settings, activity, "Set as default launcher")
        // The default-launcher row hands over to the system's home settings rather than asking
        // itself.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(context).nextStartedActivity.action)
        for ((row, page) in listOf("What's new" to "https://launcher.example/changelog", "Help translate" to "https://launcher.example/translations")) {
            tapIn(settings, activity, row)
            assertEquals(page, shadowOf(context).nextStartedActivity.dataString)
        }
        settings.onBackPressed()
        idle(activity)
        assertTrue(find(settings.window.decorView, "Features") != null)
        settings.onBackPressed()
        idle(activity)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun theSearchSwitchIsStoredAndHomeShowsTheFieldWhenItResumes() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val field = activity.findViewById<EditText>(R.id.search_field)
        assertFalse(field.isShown)
        val settings = openSettings(activity)
        tapIn(settings, activity, "Features")
        tapIn(settings, activity, "Search")
        // The tap alone stores the switch; home has not seen it yet.
        assertTrue(LauncherApplication.getComponent(activity).preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false))
        settings.finish()
        // Finishing settings does not resume home here, so home is paused and resumed by hand.
        // Home applies the stored switch only on resume.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().let { it.callActivityOnPause(activity); it.callActivityOnResume(activity) }
        idle(activity)
        assertTrue(field.isShown)
    }

    @Test
    fun theTextColourAndTheThemeAreStoredAndApplied() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val component = LauncherApplication.getComponent(activity)
        val settings = openLookSettings(activity)
        tapIn(settings, activity, "Text colour")
        tapIn(settings, activity, "Dark text")
        assertEquals(2, component.preferences.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0))
        assertTrue(component.themeManager().isDarkText)
        tapIn(settings, activity, "Theme")
        tapIn(settings, activity, "Dark")
        assertEquals(2, component.preferences.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0))
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
        // The default night mode is process-wide static state, so it is put back to follow-system
        // for the tests that run after this one.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun aProOnlySwitchWhileNotProOffersProAndStaysOff() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val settings = openSettings(activity)
        tapIn(settings, activity, "Features")
        tapIn(settings, activity, "Double tap to lock")
        // While not pro, the tap leaves the stored switch off and the root offers the upgrade row
        // instead.
        assertFalse(LauncherApplication.getComponent(activity).preferences.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false))
        tapIn(settings, activity, "Upgrade to Pro")
        assertEquals(dralalio.launcher.purchase.ui.PurchaseProActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }
}
