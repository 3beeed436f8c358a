package dralalio.launcher.ui

import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// The analytics opt-in (Settings > Advanced > Usage analytics) and what is logged after it.
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : LauncherDriver() {
    /**
     * The first word of each message is the event name.
     */
    private fun logged() = ShadowLog.getLogsForTag("Analytics").map { it.msg.substringBefore(" ") }

    @Test
    fun theAnalyticsChoiceIsStoredAndWithItOffNothingIsLogged() {
        val home = home(listOf("Camera"), "Camera")
        val prefs = LauncherApplication.getComponent(home).preferences
        val settings = openSettings(home)
        tapIn(settings, home, "Advanced")
        // The logged names become the failure message.
        assertTrue(logged().toString(), logged().any { it.startsWith("settings_") }) // with analytics on (its default), a settings screen shown is logged
        tapIn(settings, home, "Usage analytics")
        tapIn(settings, home, "Turn off")
        assertFalse(prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true))
        // Cleared so that only events after the opt-out count.
        ShadowLog.clear()
        // Back up a level before another settings screen is opened.
        settings.onBackPressed()
        idle(home)
        tapIn(settings, home, "Features") // a settings screen shown: logged only with analytics on
        assertEquals(emptyList<String>(), logged())
        settings.onBackPressed()
        idle(home)
        tapIn(settings, home, "Advanced")
        tapIn(settings, home, "Usage analytics")
        tapIn(settings, home, "Allow")
        assertTrue(prefs.getBoolean("dralalio.launcher.key.ANALYTICS", false))
        // Turning analytics back on is itself logged, so logging resumes with the choice.
        assertTrue(logged().toString(), logged().contains("analytics_enabled"))
    }
}
