package dralalio.launcher.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.LauncherDriver
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
        // Robolectric records a started activity instead of running it; the pro screen is built
        // from the recorded intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, intent.component?.className)
        // Idling after setup also runs the main-looper work the new screen posted.
        return Robolectric.buildActivity(PurchaseProActivity::class.java, intent).setup().get().also { idle(activity) }
    }

    /** The texts in front of the page: the plans and the sheet. */
    private fun planTexts(pro: PurchaseProActivity) = (1 until pro.container.childCount).flatMap { texts(pro.container.getChildAt(it)) }

    @Test
    fun aProOnlySwitchOpensTheProScreenWithThePlansOfTheRemoteConfig() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val pro = openProScreen(activity)
        // The plans are labelled by their product ids, in the order the remote config lists them.
        assertEquals(listOf("Upgrade to Pro", "5.sub.pro.monthly", "7.sub.pro.yearly", "6.iap.pro.lifetime", "Purchase history"),
            planTexts(pro).take(5))
        // With no store, billing never connects, so pro stays off.
        assertFalse(LauncherApplication.getComponent(activity).purchaseManager.getPurchaseFlags().enabled)
    }

    @Test
    fun restoringWithoutTheStoreSaysSoAndTheStateStaysFree() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val pro = openProScreen(activity)
        find(pro.window.decorView, "Purchase history")!!.performClick()
        idle(activity)
        // Restoring gives the same string that the no-connection sheet shows.
        assertEquals(context.getString(R.string.text_7f1100e9), ShadowToast.getTextOfLatestToast())
        assertFalse(LauncherApplication.getComponent(activity).purchaseManager.getPurchaseFlags().enabled)
    }

    @Test
    fun buyingWithoutBillingShowsTheNoConnectionSheetAndTriesAgain() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val pro = openProScreen(activity)
        // The texts after the first five come from the no-connection sheet: its message and its
        // button.
        assertEquals(listOf(context.getString(R.string.text_7f1100e9), "Network settings"), planTexts(pro).drop(5))
        find(pro.window.decorView, "Network settings")!!.performClick()
        // The button opens the system's internet panel, not the full network settings.
        assertEquals(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(pro).nextStartedActivity.action)
        val connectivity = context.getSystemService(android.net.ConnectivityManager::class.java)
        // With the internet capability on the active network the connection check passes, so the
        // tap reaches billing, and billing fails with no store.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        find(pro.window.decorView, "7.sub.pro.yearly")!!.performClick()
        idle(activity)
        assertEquals(context.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast())
        assertFalse(LauncherApplication.getComponent(activity).purchaseManager.getPurchaseFlags().enabled)
    }

    @Test
    fun theWelcomeOfferShowsOnlyInItsFirstDay() {
        withRemoteConfig(mapOf("welcome_offer_enabled" to "true")) {
            val activity = home(listOf("Camera"), "Camera", "Maps")
            // The Application's fetch ran before withRemoteConfig published the value, so it is
            // fetched again for the offer to apply.
            LauncherApplication.getComponent(activity).saveManager.fetch() // the Application fetched before the test published
            // While the offer runs, its info line and a single offer plan replace the usual plans.
            assertEquals(listOf(context.getString(R.string.offer_welcome_2days_info), "8.sub.pro.yearly", "Purchase history"),
                planTexts(openProScreen(activity)).take(3))
            // 25 × 3,600,000 ms = 90,000,000 ms, which moves the first start past its first 24
            // hours.
            LauncherApplication.getComponent(activity).updateChecker.setFirstStartTime(System.currentTimeMillis() - 25 * 3_600_000L)
            // A new pro screen is built because the open one does not re-read the offer.
            val dayLater = Robolectric.buildActivity(PurchaseProActivity::class.java, PurchaseProActivity.createIntent(context)).setup().get()
            assertEquals("Upgrade to Pro", planTexts(dayLater).first())
        }
    }

    @Test
    fun behindThePlansTheLockedPageListsWhatProBringsOrTheOldPageWhereTheRemoteConfigSaysSo() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val pro = openProScreen(activity)
        val list = layOut(pro.container.getChildAt(0)).findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        // The locked page's list holds 11 items; a running offer would add a countdown to them.
        assertEquals(11, list.adapter!!.itemCount) // no offer runs: no countdown
        // The RecyclerView binds rows only once it is laid out; before that it has no texts.
        layOut(list)
        assertTrue(texts(list).containsAll(listOf("Weather and your next event at a glance", "Icon packs, custom icons and fonts")))
        // The about row is the last one (position 10); the list is scrolled to it and laid out
        // again so that row is bound.
        list.scrollToPosition(10)
        layOut(list)
        (find(list, context.getString(R.string.page_prolocked_about_pro))!!.parent as View).performClick()
        // The about row's parent takes the tap, and the link is started from the application
        // context.
        assertEquals("https://help.launcher.example/article/pro-features", shadowOf(context).nextStartedActivity.dataString)

        // The remote config value false selects the old page, and a new fetch applies it.
        withRemoteConfig(mapOf("show_new_pro_locked_background" to "false")) {
            LauncherApplication.getComponent(activity).saveManager.fetch()
            val old = Robolectric.buildActivity(PurchaseProActivity::class.java, PurchaseProActivity.createIntent(context)).setup().get()
            val page = old.container.getChildAt(0)
            // The old page has no list at all.
            assertEquals(null, page.findViewById<View>(R.id.recycler_view))
            find(page, context.getString(R.string.page_prolocked_manifesto))!!.performClick()
            // Unlike the about row, the old page's link is started from the pro activity.
            assertEquals("https://blog.example/announcement", shadowOf(old).nextStartedActivity.dataString)
        }
    }

    @Test
    fun withProTheUnlockedPageReplacesTheLockedOneShowsTheCardAndLeadsToTheFeatures() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        // Pro is set through the purchase manager directly, since billing has no store here.
        LauncherApplication.getComponent(activity).purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false))
        val pro = Robolectric.buildActivity(PurchaseProActivity::class.java, PurchaseProActivity.createIntent(context)).setup().get()
        // Even with pro on, the page starts locked until the helper's state arrives.
        assertEquals(null, pro.container.findViewById<View>(R.id.pro_active_card))
        pro.showState(PurchaseUiHelper.PurchaseUiState.SHOW_PRO_UNLOCKED) // as the helper does once billing answers (no store here)
        // Ten seconds on the main looper let the page swap finish.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(null, pro.container.findViewById<View>(R.id.recycler_view))
        assertEquals(View.VISIBLE, pro.container.findViewById<View>(R.id.pro_active_card).visibility)
        // No purchase carries a date here, so the formatted text holds null in the date's place.
        assertEquals(context.getString(R.string.activated_on, null), pro.container.findViewById<TextView>(R.id.pro_purchase_date).text.toString())
        pro.container.findViewById<View>(R.id.discover_features_button).performClick()
        assertEquals("https://help.launcher.example/article/40-pro-features", shadowOf(pro).nextStartedActivity.dataString)
    }
}
