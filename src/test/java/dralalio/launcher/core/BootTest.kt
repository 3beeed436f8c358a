package dralalio.launcher.core

import android.content.Context
import android.preference.PreferenceManager
import app.launcher.FirstStartDialog
import app.launcher.HomeScreen
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start as Android makes it: the Application from the manifest, then the HOME activity.
@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * Robolectric gives each test a fresh Application and preferences, so a test is a first start
     * unless it writes preferences itself.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, as a real start would.
     */
    private fun start() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun aFirstStartOpensTheWelcomeSheet() {
        val activity = start()
        val component = LauncherApplication.getComponent(activity)
        assertTrue(activity.sheetPresenter is FirstStartDialog)
        assertEquals(0, BootManager.getBootState(component.preferences))
        // A first start stores version 453 at once, besides leaving boot state 0.
        assertEquals(453, component.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0))
    }

    @Test
    fun anUpgradeFromAnOldVersionMovesItsSettings() {
        // Written before start() so the boot reads the settings as version 280 left them; commit()
        // writes synchronously, so they are in place before the boot runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("dralalio.launcher.key.VERSION_NAME", 280)
            .putInt("dralalio.launcher.key.BOOT_STATE", 1)
            .putBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", true)
            .commit()
        val component = LauncherApplication.getComponent(start())
        // The screen's own text is the failure message.
        assertTrue(component.modelManager.currentScreen.toString(), component.modelManager.currentScreen is HomeScreen)
        val preferences = component.preferences
        // The old limit key, true, comes back as show false (the default true is not returned),
        // and the old key is removed.
        assertFalse(preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", true))
        assertFalse(preferences.contains("dralalio.launcher.key.LIMIT_MOST_USED_APPS"))
    }
}
