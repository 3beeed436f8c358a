package dralalio.launcher.ui

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.HostApps
import dralalio.launcher.R
import dralalio.launcher.ShadowHostAppWidgetHost
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.widget.WidgetViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

    private val widgetManager get() = AppWidgetManager.getInstance(context)

    /** The clock app and its widget; [allowed]: the host lets the launcher bind widgets without asking the user. */
    private fun installClockWidget(allowed: Boolean = false) {
        HostApps.install("Clock", clock.packageName)
        shadowOf(widgetManager).addInstalledProvidersForProfile(Process.myUserHandle(), clockInfo)
        shadowOf(widgetManager).addInstalledProvider(clockInfo)
        shadowOf(widgetManager).setAllowedToBindAppWidgets(allowed)
    }

    /** Settings, the glance's features, Widget manage: the picker, and the clock's widget chosen. */
    private fun pickClock(activity: HomeActivity) {
        openGlanceFeature(activity, R.string.widget_manage).finish()
        idle(activity)
        val count = context.resources.getQuantityString(R.plurals.widgets_and_shortcuts_count, 1, 1)
        assertEquals(listOf("Clock", count), rows(activity).last())

        while (shadowOf(activity).nextStartedActivityForResult != null) Unit // the settings' start
        row(activity, "Clock", count).performClick()
        idle(activity)
    }

    /** The clock's widget chosen and bound once the user allows it; back on the home page. */
    private fun addClockWidget(activity: HomeActivity): Int {
        pickClock(activity)
        val bind = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        assertEquals(clock, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName::class.java))
        val id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        shadowOf(widgetManager).addBoundWidget(id, clockInfo) // the user allows it: the system binds it
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idle(activity)
        return id
    }

    private fun widgets(activity: HomeActivity) = LauncherApplication.getComponent(activity).database.widgetDao().getAll()

    /** The home page's widget: its menu's [action]. */
    private fun widgetMenu(activity: HomeActivity, action: String) {
        list(activity).getChildAt(0).performLongClick()
        idle(activity)
        click(activity, action)
        idle(activity)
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

    @Test
    fun whereTheLauncherMayBindTheChosenWidgetIsAddedWithoutAsking() {
        installClockWidget(allowed = true)
        val activity = home(listOf("Camera"), "Camera", "Maps")
        pickClock(activity)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertEquals(clock, widgetManager.getAppWidgetInfo(widgets(activity).single().widgetId).provider)
    }

    @Test
    fun aWidgetWithAConfigureActivityIsAddedOnlyWhenItReturnsOk() {
        clockInfo.configure = ComponentName(clock.packageName, "com.example.clock.ConfigureClock")
        installClockWidget(allowed = true)
        val activity = home(listOf("Camera"), "Camera", "Maps")
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            pickClock(activity)
            val configure = shadowOf(activity).nextStartedActivityForResult
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.intent.action)
            assertEquals(clockInfo.configure, configure.intent.component)
            assertEquals(0, widgets(activity).size)
            val id = configure.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
            shadowOf(activity).receiveResult(configure.intent, result, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
            idle(activity)
            activity.onBackPressed()
            idle(activity)
        }
        assertEquals(clock.className, widgets(activity).single().iconPath)
    }

    @Test
    fun aConfigureActivityThatAnswersOkWithoutTheWidgetsIdKeepsTheWidget() {
        clockInfo.configure = ComponentName(clock.packageName, "com.example.clock.ConfigureClock")
        installClockWidget(allowed = true)
        val activity = home(listOf("Camera"), "Camera", "Maps")
        pickClock(activity)
        val configure = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(configure.intent, Activity.RESULT_OK, Intent()) // as many configure activities answer
        idle(activity)
        val id = widgets(activity).single().widgetId
        assertEquals(configure.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), id)
        assertFalse(id in ShadowHostAppWidgetHost.deleted) // the host keeps the widget
    }

    @Test
    fun theResizeSheetFillScreenAndMoveChangeTheWidgetStoreItAndResizeTheWidget() {
        installClockWidget()
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val id = addClockWidget(activity)
        activity.onBackPressed()
        idle(activity)
        fun shownHeight() = layOut(list(activity)).let { idle(activity); widgetManager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) }
        val before = shownHeight()
        assertEquals(listOf(100 to 200), widgets(activity).map { it.widthPercent to it.minHeight })

        widgetMenu(activity, "Resize") // the widget's handle dragged 100 px down
        val handle = activity.findViewById<View>(R.id.widget_handle)
        val y = handle.y + handle.height / 2f
        listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y + 100, MotionEvent.ACTION_UP to y + 100)
            .forEach { (action, at) -> handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, at, 0)) }
        activity.onBackPressed()
        idle(activity)
        val resized = widgets(activity).single().minHeight
        assertTrue("$resized", resized > 200)

        widgetMenu(activity, "Fill screen")
        assertTrue(widgets(activity).single().minHeight > resized)
        val after = shownHeight(); assertTrue("$before $after", after > before)

        val settings = openGlanceFeature(activity, R.string.move_home_widget) // to the other side
        tapIn(settings, activity, context.getString(android.R.string.ok))
        idle(activity)
        assertEquals(1, widgets(activity).single().columns)
    }

    @Test
    fun theTypedResizeCommandStoresTheColumnsAndTheLongPressedWidgetsHeight() {
        installClockWidget()
        val activity = home(listOf("Camera"), "Camera", "Maps")
        addClockWidget(activity)
        activity.onBackPressed()
        idle(activity)
        val home = withSearchOnHome(activity)
        list(home).getChildAt(0).performLongClick() // the widget's menu: the widget is the entry the commands act on
        idle(home)
        home.onBackPressed()
        type(home, "resize.5.3")
        assertEquals(5, LauncherApplication.getComponent(home).preferences.getInt("dralalio.launcher.key.GRID_COLUMNS", 0))
        assertEquals(3, widgets(home).single().minHeight)
    }

    @Test
    fun aStartAfterALanguageChangeStoresTheWidgetsLabelNormalizedAgain() {
        installClockWidget()
        val activity = home(listOf("Camera"), "Camera", "Maps")
        addClockWidget(activity)
        val component = LauncherApplication.getComponent(activity)
        component.database.widgetDao().insert(widgets(activity).single().apply { description = "stale" })
        component.preferences.edit().putString("dralalio.launcher.key.SYSTEM_STATE", "another language").commit()
        val widget = widgets(restart(activity)).single()
        assertEquals(widget.iconUri.lowercase(), widget.description) // its label (the label column), normalized
    }

    @Test
    fun removingTheWidgetDeletesItsRow() {
        installClockWidget()
        val activity = home(listOf("Camera"), "Camera", "Maps")
        addClockWidget(activity)
        activity.onBackPressed()
        idle(activity)
        widgetMenu(activity, "Remove widget")
        click(activity, "Continue")
        idle(activity)
        assertEquals(0, widgets(activity).size)
        assertEquals(listOf("Camera"), rows(activity).last())
    }

    @Test
    fun aWidgetRestoredFromABackupIsBoundUnderANewId() {
        installClockWidget(allowed = true)
        val activity = home(listOf("Camera"), "Camera", "Maps")
        pickClock(activity)
        val old = widgets(activity).single().widgetId
        LauncherApplication.getComponent(activity).database.widgetDao().setFlags(old, 1) // restored: the id is the old device's
        val holder = firstRowHolder(restart(activity)) as WidgetViewHolder
        val view = (holder.contentView as ViewGroup).getChildAt(0) as AppWidgetHostView
        assertNotEquals(old, view.appWidgetId)
        assertEquals(clock, widgetManager.getAppWidgetInfo(view.appWidgetId).provider)
    }
}
