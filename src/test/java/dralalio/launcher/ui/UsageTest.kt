package dralalio.launcher.ui

import android.content.Intent
import app.launcher.EntryKey
import app.launcher.UsageStatsSource
import dralalio.launcher.core.LauncherApplication
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Launches recorded, the most used apps on home, the year's usage dialog and the usage dump's share.
@RunWith(RobolectricTestRunner::class)
class UsageTest : LauncherDriver() {
    /** Openings of the app [label] at the times [at] (earlier use, which the tests cannot wait for). */
    private fun opened(activity: HomeActivity, label: String, vararg at: Long) = LauncherApplication.getComponent(activity).let { component ->
        val slot = component.ratingPrompt.getAppSlots().indexOfFirst { it?.label == label }
        // The slot index must be found: indexOfFirst gives -1 for a label that is not among the
        // slots. Each opening's time is its key, so the times must not repeat.
        at.forEach { component.database.sessionDao().addSession(UsageStatsSource.Session(it, EntryKey(slot, 0), 0)) }
    }

    /**
     * One day is 86_400_000 ms; daysAgo(2) is now minus 172_800_000.
     */
    private fun daysAgo(vararg days: Int) = days.map { System.currentTimeMillis() - it * 86_400_000L }.toLongArray()

    @Test
    fun theMostUsedAppsShowUnderTheFavouritesByTheirScoreAndTheSettingHidesThem() {
        val home = home(listOf("Camera"), "Camera", "Maps", "Notes", "Zoom")
        openAppList(home)
        row(home, "Maps").performClick() // a launch is recorded
        idle(home)
        // One click records exactly one session, counted over all time.
        assertEquals(1, LauncherApplication.getComponent(home).database.sessionDao().getUsage(0, Long.MAX_VALUE).size)
        opened(home, "Maps", *daysAgo(20, 21))
        opened(home, "Notes", *daysAgo(1, 2, 3, 4))
        opened(home, "Zoom", *daysAgo(5, 6)) // fewer than three launches (an opening's time is its key: none shared)
        val again = restart(home) // a new start ranks the apps
        // The favourite Camera comes first. Notes, with four openings, ranks above Maps, with
        // three (one click plus two old ones). Zoom, with two, is left out.
        assertEquals(listOf(listOf("Camera"), listOf("Notes"), listOf("Maps")), rows(again).takeLast(3))
        val settings = openSettings(again)
        tapIn(settings, again, "Features")
        tapIn(settings, again, "Most used apps")
        // With the setting off, the favourite is home's last row again.
        assertEquals(listOf("Camera"), rows(again).last())
        assertTrue(rows(again).none { it == listOf("Notes") })
    }

    @Test
    fun theYearsUsageListsTheTopAppsWithTheirCountsAndTheUsageDumpShares() {
        val home = withSearchOnHome(home(listOf("Camera"), "Camera", "Maps", "Notes"))
        val in2020 = Calendar.getInstance().apply { set(2020, Calendar.MARCH, 1) }.timeInMillis
        // commit() writes synchronously, so the first-start time is in place before settings
        // opens. Setting it in the test's year makes that year's usage row appear.
        LauncherApplication.getComponent(home).preferences.edit().putLong("dralalio.launcher.key.FIRST_START_TIME", in2020).commit()
        // Three openings an hour apart (3_600_000 ms each).
        opened(home, "Maps", in2020, in2020 + 3_600_000L, in2020 + 7_200_000L)
        opened(home, "Notes", in2020 + 86_400_000L)
        val settings = openSettings(home)
        tapIn(settings, home, "Your usage in 2020")
        val dialog = texts(settings.window.decorView)
        // 3 + 1 = 4 openings, listed per app with the most opened first.
        assertTrue(dialog.toString(), dialog.any { it.startsWith("Apps opened 4 times") && it.endsWith("Maps: 3\nNotes: 1") })

        // The dump is asked for by typing into home's search field, which withSearchOnHome turned
        // on.
        type(home, "usagedump")
        val dump = texts(settings.window.decorView).single { it.startsWith("Number of ... used apps:") } // under the sheet's title
        tapIn(settings, home, "Share")
        val share = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the actual send intent under EXTRA_INTENT.
        val sent = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(dump, sent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
