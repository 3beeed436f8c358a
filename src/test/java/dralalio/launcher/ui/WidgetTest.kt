package dralalio.launcher.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Process
import dralalio.launcher.HostApps
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.widget.WidgetViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Widgets: the installed providers are the host's (Robolectric's app-widget shadows).
@RunWith(RobolectricTestRunner::class)
class WidgetTest : LauncherDriver() {
    private val clock = ComponentName("com.example.clock", "com.example.clock.ClockWidget")

    private val clockInfo = AppWidgetProviderInfo().apply {
        provider = clock
        label = "Analog clock"; minWidth = 200; minHeight = 200
        providerInfo = ActivityInfo().apply { packageName = clock.packageName; name = clock.className; applicationInfo = ApplicationInfo().apply { packageName = clock.packageName } }
    }

    private fun installClockWidget() {
        HostApps.install("Clock", clock.packageName)
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvidersForProfile(Process.myUserHandle(), clockInfo)
    }

    /** Settings, the glance's features, Widget manage: the picker; the clock's widget chosen and bound once the user allows it. */
    private fun addClockWidget(activity: HomeActivity): Int {
        openGlanceFeature(activity, R.string.widget_manage).finish()
        idle(activity)
        val count = context.resources.getQuantityString(R.plurals.widgets_and_shortcuts_count, 1, 1)
        assertEquals(listOf("Clock", count), rows(activity).last())

        row(activity, "Clock", count).performClick()
        idle(activity)
        val bind = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        assertEquals(clock, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName::class.java))
        val id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, clockInfo) // the user allows it: the system binds it
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idle(activity)
        return id
    }

    private fun firstRowHolder(activity: HomeActivity) = list(activity).let { it.getChildViewHolder(it.getChildAt(0)) }

    @Test
    fun thePickerListsTheProvidersByAppAndTheChosenOneIsBoundAfterTheUserAllowsIt() {
        installClockWidget()
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val id = addClockWidget(activity)
        assertEquals("${clock.className}(EntryKey(id=$id, type=1))", LauncherApplication.getComponent(activity).shareModel.favoritesFeed.current.toString())
    }

    @Test
    fun theWidgetShowsOnHomeInItsCellAndIsRestoredAfterARestart() {
        installClockWidget()
        val activity = home(listOf("Camera"), "Camera", "Maps")
        addClockWidget(activity)
        activity.onBackPressed() // from the picker to the home page
        idle(activity)
        assertEquals(WidgetViewHolder::class.java, firstRowHolder(activity).javaClass)
        assertEquals(WidgetViewHolder::class.java, firstRowHolder(restart(activity)).javaClass)
    }
}
