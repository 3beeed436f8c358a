package dralalio.launcher.ui

import android.content.Intent
import android.view.View
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.launcher.AppItem
import dralalio.launcher.backend.model.common.CustomIconInfo
import dralalio.launcher.icon.CustomIconUploadWorker
import icons.server.IconServer
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import dralalio.launcher.HostApps
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.icon.ApplyIconPackActivity
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Icons: the icon pack apps are the host's (installed in the shadow package manager).
@RunWith(RobolectricTestRunner::class)
class IconTest : LauncherDriver() {
    /** Android starts WorkManager with the process (the manifest's startup provider); Robolectric starts no provider and keeps statics across tests. */
    @Before
    fun startWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())))

    @Test
    fun anIconPackChosenInTheLookSettingsGivesMappedAppsItsIconAndComposesTheRest() {
        // The pack is installed before home starts so the picker lists it beside the built-in
        // entries.
        HostApps.installIconPack("Lines")
        val home = home(listOf("Camera"), "Camera", "Clock")
        val settings = openLookSettings(home)
        tapIn(settings, home, "Icon packs")
        assertTrue(texts(settings.window.decorView).containsAll(listOf("Default", "Dots", "Lines", "More")))
        tapIn(settings, home, "Lines")
        assertEquals("com.example.lines", LauncherApplication.getComponent(home).preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        // Camera is in the pack's appfilter; Clock is not, so its icon is composed on the pack's iconback
        assertTrue(HostApps.packDrawables.toString(), HostApps.packDrawables.containsAll(listOf("camera_lines", "iconback")))
    }

    @Test
    fun theDotsPackIsAppliedWithProAndTheDefaultEntryReturnsToSystemIcons() {
        val home = home(listOf("Camera"), "Camera", "Clock")
        val component = LauncherApplication.getComponent(home)
        val settings = openLookSettings(home)
        tapIn(settings, home, "Icon packs")
        tapIn(settings, home, "Dots")
        // not pro: the preview cycles the favourites' dots and offers no Apply
        assertEquals(listOf("Dots", "Camera", "Cancel"), texts(settings.window.decorView).filter { it in listOf("Dots", "Camera", "Apply", "Cancel") })
        tapIn(settings, home, "Cancel")
        // Pro is set after "Cancel", so the second tap on "Dots" opens the preview with "Apply".
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false)) // the test's own call
        tapIn(settings, home, "Dots")
        tapIn(settings, home, "Apply")
        // The built-in pack is stored under "~dots~", not a package name.
        assertEquals("~dots~", component.preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        tapIn(settings, home, "Icon packs")
        tapLast(settings, home, "Default") // the sheet's row; the settings row under it shows the pack's label too
        // "Default" removes the key rather than storing a value.
        assertNull(component.preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
    }

    @Test
    fun anIconShapeChosenInTheLookSettingsIsStoredAndItsPathApplied() {
        val home = home(listOf("Camera"), "Camera")
        val settings = openLookSettings(home)
        tapIn(settings, home, "Icon shape")
        tapIn(settings, home, "Circle")
        val prefs = LauncherApplication.getComponent(home).preferences
        assertEquals(2, prefs.getInt("dralalio.launcher.key.ICON_SHAPE", 0))
        assertEquals("M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0", prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", null))
        // The path must also reach AdaptiveIconManager's shared holder, not only the preferences.
        assertEquals("M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0", AdaptiveIconManager.shapePathString.get())
    }

    @Test
    fun aCustomIconFromAPackIsStoredSurvivesARestartAndIsReset() {
        HostApps.installIconPack("Lines")
        var home = home(listOf("Camera"), "Camera", "Clock")
        // These helpers read the var home on each call, so after the restart they go through the
        // new activity's component.
        fun camera() = LauncherApplication.getComponent(home).ratingPrompt.getSortedItems().filterIsInstance<AppItem>().first { it.getTitle() == "Camera" }
        fun stored() = LauncherApplication.getComponent(home).database.iconDao().createEntry(0, camera().info.id, "~none~").data != null
        editIcon(home)
        click(home, "Lines")
        // The dialog lists each app's icon from Lines as a row. Empty rows are dropped.
        assertEquals(listOf(listOf("Camera Lines"), listOf("Clock Lines")), rows(home).filter { it.isNotEmpty() })
        // Camera gets Clock's drawable, so the custom icon differs from what the pack maps for
        // Camera.
        click(home, "Clock Lines")
        // Both must hold: the item's isDragging() and the entry in the icon table.
        assertTrue(camera().isDragging() && stored())
        home = restart(home)
        assertTrue(camera().isDragging() && stored())
        editIcon(home)
        click(home, "Reset icon")
        assertFalse(camera().isDragging() || stored())
    }

    @Test
    fun withAnalyticsOnASetCustomIconIsUploadedToTheServerAndMarkedSent() {
        val server = IconServer.start()
        // The server's address reaches the worker through a system property. System properties
        // outlive the test, so it is cleared in finally.
        System.setProperty("dralalio.launcher.icons.server", server.address)
        try {
            HostApps.installIconPack("Lines")
            val home = home(listOf("Camera"), "Camera", "Clock")
            val component = LauncherApplication.getComponent(home)
            editIcon(home)
            click(home, "Lines")
            row(home, "Clock Lines").performClick()
            idle(home)
            // the upload waits in WorkManager; the system's part, running it, is played here
            val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CustomIconUploadWork.OneTime").get().single()
            assertEquals(WorkInfo.State.ENQUEUED, work.state)
            val wm = WorkManagerImpl.getInstance(context)
            // The worker is built by hand with the enqueued work's id and tags, and each upload()
            // runs doWork on a new instance.
            fun upload() = runBlocking { CustomIconUploadWorker(context, WorkerParameters(work.id, Data.EMPTY, work.tags, WorkerParameters.RuntimeExtras(), 0,
                Executors.newSingleThreadExecutor(), wm.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(), WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
                WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))).doWork() }
            // With analytics off, the worker reports failure and sends nothing.
            assertEquals(ListenableWorker.Result.failure(), upload()) // analytics off: nothing is sent
            assertTrue(server.received.isEmpty())
            // apply() updates the in-memory preferences at once, so the next upload already sees
            // analytics on.
            component.preferences.edit().putBoolean("dralalio.launcher.key.ANALYTICS", true).apply()
            assertEquals(ListenableWorker.Result.success(), upload())
            // Camera's record names Clock's drawable from the Lines pack.
            assertEquals(listOf(CustomIconInfo("com.example.camera", "com.example.camera.MainActivity", "com.example.lines", "clock_lines", "~none~")), server.received)
            // Entries are removed once they are sent, so a later run sends nothing twice.
            assertTrue(component.database.iconDao().getEntries().isEmpty())
        } finally {
            System.clearProperty("dralalio.launcher.icons.server")
            server.stop()
        }
    }

    @Test
    fun anIconPacksApplyIntentSetsThatPack() {
        HostApps.install("Lines")
        val home = home(listOf("Camera"), "Camera")
        val intent = Intent("dralalio.launcher.APPLY_ICONS").putExtra("packageName", "com.example.lines")
        // The manifest must route the apply action to ApplyIconPackActivity.
        assertEquals(ApplyIconPackActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val apply = Robolectric.buildActivity(ApplyIconPackActivity::class.java, intent).setup().get()
        idle(home)
        apply.findViewById<View>(R.id.apply_btn).performClick()
        idle(home)
        val prefs = LauncherApplication.getComponent(home).preferences
        assertEquals("com.example.lines", prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        assertEquals("Lines", prefs.getString("dralalio.launcher.key.ICON_PACK_LABEL", null))
        assertTrue(apply.isFinishing)
        // After applying, the launcher starts a home-category intent to return to home.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(home.application).nextStartedActivity.categories?.single())
    }

    /** Long-presses Camera and taps the icon in its menu: the icon pack dialog for that app. */
    private fun editIcon(home: HomeActivity) {
        row(home, "Camera").performLongClick()
        idle(home)
        // Several views may carry the id icon. Only the one with a click listener opens the
        // dialog.
        all(home.window.decorView).first { it.id == R.id.icon && it.hasOnClickListeners() }.performClick()
        idle(home)
    }

    /**
     * Returns leaves only. View groups themselves never appear, so callers climb to a clickable
     * parent.
     */
    private fun all(view: View): List<View> = if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)

    private fun tapLast(settings: SettingsActivity, home: HomeActivity, text: String) {
        // The last match is the sheet's row, which comes after the settings row showing the same
        // label. isShown skips hidden views.
        var view = all(settings.window.decorView).last { it is android.widget.TextView && it.isShown && it.text.toString() == text }
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle(home)
    }
}
