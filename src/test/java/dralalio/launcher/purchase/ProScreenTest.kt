package dralalio.launcher.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.LauncherDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Pro-only entries while not pro lead to the pro screen; billing has no store here, so it is unavailable.
@RunWith(RobolectricTestRunner::class)
class ProScreenTest : LauncherDriver() {
    /** The menu's media switch (pro only) on the app Maps: the pro screen that it starts. */
    private fun openProScreen(activity: HomeActivity): PurchaseProActivity {
        openAppList(activity)
        row(activity, "Maps").performLongClick()
        idle(activity)
        click(activity, "More")
        click(activity, "Media controls")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PurchaseProActivity::class.java, intent).setup().get()
    }

    @Test
    fun aProOnlySwitchOpensTheProScreenWithThePlansOfTheRemoteConfig() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val pro = openProScreen(activity)
        assertEquals(listOf("Upgrade to Pro", "5.sub.pro.monthly", "7.sub.pro.yearly", "6.iap.pro.lifetime", "Purchase history"),
            texts(pro.window.decorView))
        assertFalse(LauncherApplication.getComponent(activity).purchaseManager.getPurchaseFlags().enabled)
    }

    @Test
    fun restoringWithoutTheStoreSaysSoAndTheStateStaysFree() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val pro = openProScreen(activity)
        find(pro.window.decorView, "Purchase history")!!.performClick()
        idle(activity)
        assertEquals(context.getString(R.string.text_7f1100e9), ShadowToast.getTextOfLatestToast())
        assertFalse(LauncherApplication.getComponent(activity).purchaseManager.getPurchaseFlags().enabled)
    }
}
