package dralalio.launcher.ui

import android.content.Intent
import android.view.View
import dralalio.launcher.HostApps
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.icon.ApplyIconPackActivity
import org.junit.Assert.assertEquals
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
}
