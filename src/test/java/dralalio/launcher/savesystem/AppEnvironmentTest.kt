package dralalio.launcher.savesystem

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The launcher's Application needs the whole boot path, which is not in the build yet.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppEnvironmentTest {
    private val config = AppEnvironment(RuntimeEnvironment.getApplication())

    @Test
    fun unfetchedKeysFallBackToTheCallersDefaults() {
        // An unknown boolean key with no default gives null, not false.
        assertNull(config.getBoolean("show_rate_prompt"))
        assertEquals(listOf(1, 12, 30), config.getIntList("sku_months", "1,12,30"))
        // An empty default gives an empty list; no default at all gives null.
        assertEquals(emptyList<String>(), config.getStringList("skus", ""))
        assertNull(config.getStringList("skus"))
    }

    @Test
    fun aListWithANonNumberIsRefused() {
        // One non-number makes the whole list null, not a shortened list.
        assertNull(config.getIntList("sku_months", "1,x"))
    }
}
