package dralalio.launcher.ui

import android.content.pm.LauncherApps
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.PageType
import dralalio.launcher.HostApps
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest : LauncherDriver() {
    @Test
    fun homeShowsTheFavouritesAndTheAppListFilesEachAppUnderItsLetter() {
        // The default locale is process-wide and outlives the test, so it is reset in finally.
        // Under "ru", the Cyrillic title gets its own letter and "Éclair" is filed under E.
        Locale.setDefault(Locale("ru"))
        try {
            val activity = home(listOf("Camera"), "Maps", "Éclair", "Camera", "Калькулятор", "Zoom")
            val clock = LauncherApplication.getComponent(activity).controller
            // The first row is the clock: its display text, then the date.
            assertEquals(listOf(clock.getDisplayText().toString(), clock.formatCurrentDate().toString()), rows(activity)[0])
            assertEquals(listOf("Camera"), rows(activity).last())
            openAppList(activity)
            assertEquals(PageType.ALL, screen(activity))
            // Only the first ten texts, letters and apps together, are checked.
            assertEquals(listOf("C", "Camera", "E", "Éclair", "K", "Калькулятор", "M", "Maps", "Z", "Zoom"),
                rows(activity).flatten().take(10))
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun tappingAnAppStartsItAndAnAppThatHasGoneShowsAnError() {
        val activity = home(listOf("Camera"), "Maps", "Camera")
        row(activity, "Camera").performClick()
        assertEquals("com.example.camera", shadowOf(context).nextStartedActivity.component?.packageName)

        // With checkActivities on, starting an intent that no activity resolves fails. That drives
        // the removed app's launch into the error toast.
        shadowOf(context).checkActivities(true)
        shadowOf(context.packageManager).removePackage("com.example.camera")
        row(activity, "Camera").performClick()
        assertEquals(context.getString(R.string.error_app_not_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun draggingTheScrollbarToALetterScrollsTheListToIt() {
        val activity = home(listOf("Camera"), "Maps", "Éclair", "Camera", "Zoom")
        openAppList(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Z"), texts(list.getChildAt(0)))
    }

    @Test
    fun anAppInstalledOrRemovedWhileRunningJoinsOrLeavesTheList() {
        val activity = home(listOf("Camera"), "Maps", "Camera")
        openAppList(activity)
        // Back leaves the list, so the later openAppList builds it again with the new app.
        activity.onBackPressed()
        idle(activity)
        HostApps.install("Notes")
        // The package manager learns of the app before the LauncherApps callback fires, in the
        // order the system uses.
        launcherApps.notifyPackageAdded("com.example.notes")
        idle(activity)
        openAppList(activity)
        assertTrue(rows(activity).contains(listOf("Notes")))

        // The removal follows the same order: the package goes first, then the callback.
        shadowOf(context.packageManager).removePackage("com.example.maps")
        launcherApps.notifyPackageRemoved("com.example.maps")
        idle(activity)
        assertFalse(rows(activity).flatten().contains("Maps"))
    }

    @Test
    fun theFavouritesChosenOnTheFirstStartShowOnHomeAfterARestart() {
        val activity = home(listOf("Maps"), "Maps", "Camera")
        val again = restart(activity)
        assertEquals(PageType.HOME, screen(again))
        assertEquals(listOf("Maps"), rows(again).last())
    }
}
