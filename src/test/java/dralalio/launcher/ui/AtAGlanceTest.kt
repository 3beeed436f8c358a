package dralalio.launcher.ui

import android.content.Intent
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.PurchaseFlags
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The glance row at the top of the home page.
@RunWith(RobolectricTestRunner::class)
class AtAGlanceTest : LauncherDriver() {
    private fun glance(activity: HomeActivity) = rows(activity)[1]

    @Test
    fun theHeaderShowsTheTimeInTheSystemsFormatAndHidesTheClockWhenSetSo() {
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        val activity = home(listOf("Mail"), "Mail", "Maps")
        assertEquals(listOf(SimpleDateFormat("h:mm").format(Date()), SimpleDateFormat("EEE, MMM d").format(Date())), glance(activity))
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "24")
        context.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null) // the system tells its observers
        idle(activity)
        assertEquals(SimpleDateFormat("HH:mm").format(Date()), glance(activity).first())
        LauncherApplication.getComponent(activity).preferences.edit().putBoolean("dralalio.launcher.key.SHOW_CLOCK", false).apply()
        idle(activity)
        assertEquals(listOf(SimpleDateFormat("EEE, MMM d").format(Date())), glance(activity))
    }

    @Test
    fun withProAndTheSettingTheHeaderShowsTheBatteryLevelAndWhetherItCharges() {
        val activity = home(listOf("Mail"), "Mail", "Maps")
        val component = LauncherApplication.getComponent(activity)
        component.preferences.edit().putBoolean("dralalio.launcher.key.SHOW_BATTERY", true).apply()
        fun battery(level: Int, status: Int) {
            context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status))
            idle(activity)
        }
        battery(15, BatteryManager.BATTERY_STATUS_CHARGING)
        assertFalse(glance(activity).contains("15%")) // a pro feature: not pro, no battery
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false)) // the test's own call
        idle(activity)
        assertTrue(glance(activity).contains("15%"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.google_weather_badge).visibility)
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertTrue(glance(activity).contains("80%"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.google_weather_badge).visibility)
    }
}
