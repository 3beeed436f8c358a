package dralalio.launcher.ui

import android.content.pm.LauncherApps
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.PageType
import dralalio.launcher.HostApps
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// HomeActivity as the start brings it up: a first start, its welcome sheet's Continue, then the home list.
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Runs the main thread's queue until the launcher's state has stood still for a while: its
     * loads run in the background and post their results to the main thread.
     */
    private fun idle(activity: HomeActivity) {
        val component = LauncherApplication.getComponent(activity)
        var last: List<Any>? = null
        var stable = 0
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val screen = component.modelManager.currentScreen
            val now = listOf(screen.item, screen.items.size, component.modelManager.getAdapter().itemCount, component.ratingPrompt.getSortedItems().size)
            if (now == last) {
                if (++stable == 5) return
            } else {
                stable = 0
                last = now
            }
            Thread.sleep(40)
        }
    }

    private fun firstStart(vararg labels: String): HomeActivity {
        labels.forEach { HostApps.install(it) }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(activity)
        activity.findViewById<View>(R.id.positive_button).performClick()
        idle(activity)
        return activity
    }

    private fun list(activity: HomeActivity): RecyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(activity: HomeActivity): List<List<String>> = list(activity).let { rv -> (0 until rv.childCount).map { texts(rv.getChildAt(it)) } }

    private fun fab(activity: HomeActivity): View = activity.findViewById<ViewGroup>(R.id.container).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.first { it is com.google.android.material.floatingactionbutton.FloatingActionButton }
    }

    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /** A first start in which [favourites] are chosen: the home page shows. */
    private fun home(favourites: List<String>, vararg labels: String): HomeActivity {
        val activity = firstStart(*labels)
        favourites.forEach { label -> row(activity, label, label.lowercase()).performClick() }
        tap(fab(activity))
        idle(activity)
        return activity
    }

    private fun row(activity: HomeActivity, vararg texts: String): View {
        val rv = list(activity)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it) == texts.toList() }
    }

    private fun drag(activity: HomeActivity, vararg ys: Float) {
        val scrollbar = activity.findViewById<View>(R.id.scrollView)
        val x = scrollbar.width - 10f
        val t = SystemClock.uptimeMillis()
        ys.forEachIndexed { i, y -> scrollbar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100L, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0)); idle(activity) }
        scrollbar.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.size * 100L, MotionEvent.ACTION_UP, x, ys.last(), 0))
        idle(activity)
    }

    private fun screen(activity: HomeActivity) = LauncherApplication.getComponent(activity).modelManager.currentScreen.item

    private val context get() = RuntimeEnvironment.getApplication()
    private val launcherApps get() = shadowOf(context.getSystemService(LauncherApps::class.java))

    /** The scrollbar dragged from the top to the bottom: the app list opens on its last letter. */
    private fun openAppList(activity: HomeActivity) = drag(activity, 0f, 470f)

    @Test
    fun homeShowsTheFavouritesAndTheAppListFilesEachAppUnderItsLetter() {
        Locale.setDefault(Locale("ru"))
        try {
            val activity = home(listOf("Camera"), "Maps", "Éclair", "Camera", "Калькулятор", "Zoom")
            val clock = LauncherApplication.getComponent(activity).controller
            assertEquals(listOf(clock.getDisplayText().toString(), clock.formatCurrentDate().toString()), rows(activity)[1])
            assertEquals(listOf("Camera"), rows(activity).last())
            openAppList(activity)
            assertEquals(PageType.ALL, screen(activity))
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
        activity.onBackPressed()
        idle(activity)
        HostApps.install("Notes")
        launcherApps.notifyPackageAdded("com.example.notes")
        idle(activity)
        openAppList(activity)
        assertTrue(rows(activity).contains(listOf("Notes")))

        shadowOf(context.packageManager).removePackage("com.example.maps")
        launcherApps.notifyPackageRemoved("com.example.maps")
        idle(activity)
        assertFalse(rows(activity).flatten().contains("Maps"))
    }

    @Test
    fun theFavouritesChosenOnTheFirstStartShowOnHomeAfterARestart() {
        val activity = home(listOf("Maps"), "Maps", "Camera")
        val app = context as LauncherApplication
        activity.finish()
        app.onTerminate()
        app.onCreate()
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(again)
        assertEquals(PageType.HOME, screen(again))
        assertEquals(listOf("Maps"), rows(again).last())
    }
}
