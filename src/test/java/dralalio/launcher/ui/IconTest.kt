package dralalio.launcher.ui

import android.content.Intent
import android.view.View
import app.launcher.AppItem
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Icons: the icon pack apps are the host's (installed in the shadow package manager).
@RunWith(RobolectricTestRunner::class)
class IconTest : LauncherDriver() {
    @Test
    fun anIconPackChosenInTheLookSettingsGivesMappedAppsItsIconAndComposesTheRest() {
        HostApps.installIconPack("Lines")
        val home = home(listOf("Camera"), "Camera", "Clock")
        val settings = openSettings(home)
        tapIn(settings, home, "Look and feel")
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
        val settings = openSettings(home)
        tapIn(settings, home, "Look and feel")
        tapIn(settings, home, "Icon packs")
        tapIn(settings, home, "Dots")
        // not pro: the preview cycles the favourites' dots and offers no Apply
        assertEquals(listOf("Dots", "Camera", "Cancel"), texts(settings.window.decorView).filter { it in listOf("Dots", "Camera", "Apply", "Cancel") })
        tapIn(settings, home, "Cancel")
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false)) // the test's own call
        tapIn(settings, home, "Dots")
        tapIn(settings, home, "Apply")
        assertEquals("~dots~", component.preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        tapIn(settings, home, "Icon packs")
        tapLast(settings, home, "Default") // the sheet's row; the settings row under it shows the pack's label too
        assertNull(component.preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
    }

    @Test
    fun anIconShapeChosenInTheLookSettingsIsStoredAndItsPathApplied() {
        val home = home(listOf("Camera"), "Camera")
        val settings = openSettings(home)
        tapIn(settings, home, "Look and feel")
        tapIn(settings, home, "Icon shape")
        tapIn(settings, home, "Circle")
        val prefs = LauncherApplication.getComponent(home).preferences
        assertEquals(2, prefs.getInt("dralalio.launcher.key.ICON_SHAPE", 0))
        assertEquals("M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0", prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", null))
        assertEquals("M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0", AdaptiveIconManager.shapePathString.get())
    }

    @Test
    fun aCustomIconFromAPackIsStoredSurvivesARestartAndIsReset() {
        HostApps.installIconPack("Lines")
        var home = home(listOf("Camera"), "Camera", "Clock")
        fun camera() = LauncherApplication.getComponent(home).ratingPrompt.getSortedItems().filterIsInstance<AppItem>().first { it.getTitle() == "Camera" }
        fun stored() = LauncherApplication.getComponent(home).database.iconDao().createEntry(0, camera().info.id, "~none~").data != null
        fun editIcon() {
            row(home, "Camera").performLongClick()
            idle(home)
            all(home.window.decorView).first { it.id == R.id.icon && it.hasOnClickListeners() }.performClick()
            idle(home)
        }
        editIcon()
        click(home, "Lines")
        assertEquals(listOf(listOf("Camera Lines"), listOf("Clock Lines")), rows(home).filter { it.isNotEmpty() })
        click(home, "Clock Lines")
        assertTrue(camera().isDragging() && stored())
        home = restart(home)
        assertTrue(camera().isDragging() && stored())
        editIcon()
        click(home, "Reset icon")
        assertFalse(camera().isDragging() || stored())
    }

    @Test
    fun anIconPacksApplyIntentSetsThatPack() {
        HostApps.install("Lines")
        val home = home(listOf("Camera"), "Camera")
        val intent = Intent("dralalio.launcher.APPLY_ICONS").putExtra("packageName", "com.example.lines")
        assertEquals(ApplyIconPackActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val apply = Robolectric.buildActivity(ApplyIconPackActivity::class.java, intent).setup().get()
        idle(home)
        apply.findViewById<View>(R.id.apply_btn).performClick()
        idle(home)
        val prefs = LauncherApplication.getComponent(home).preferences
        assertEquals("com.example.lines", prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        assertEquals("Lines", prefs.getString("dralalio.launcher.key.ICON_PACK_LABEL", null))
        assertTrue(apply.isFinishing)
        assertEquals(Intent.CATEGORY_HOME, shadowOf(home.application).nextStartedActivity.categories?.single())
    }

    private fun all(view: View): List<View> = if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)

    private fun tapLast(settings: SettingsActivity, home: HomeActivity, text: String) {
        var view = all(settings.window.decorView).last { it is android.widget.TextView && it.isShown && it.text.toString() == text }
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle(home)
    }
}
