package dralalio.launcher.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.session.PlaybackState
import android.os.Bundle
import android.provider.MediaStore
import dralalio.launcher.HostApps
import dralalio.launcher.HostMediaStore
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.VoteResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.RequestEncoder.encodeRequest
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.PurchaseFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import kotlinx.serialization.PolymorphicSerializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The integrations: the Tasker / Locale plug-in, Kustom's variables, the lock screen, screenshots, links.
@RunWith(RobolectricTestRunner::class)
class IntegrationsTest : LauncherDriver() {
    @Test
    fun aTaskerEditIntentOpensHomeAndStoresTheProfileWithItsAppsOnlyWithPro() {
        HostApps.install("Tasker", "net.dinglisch.android.taskerm")
        val home = home(listOf("Camera"), "Camera", "Maps")
        val uuid = "6b1c2f64-3f7e-4d5a-9c1b-2a1e0f3d4c5b"
        // Each call builds a new HomeActivity from the plug-in's EDIT_SETTING intent, aimed at the
        // profile edit component. The bundle carries the uuid, the enable flag and the chosen
        // apps.
        fun edit() = Robolectric.buildActivity(HomeActivity::class.java, Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
            .setComponent(ComponentName(context, "dralalio.launcher.contextual.tasker.EnableProfileEditActivity"))
            .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", Bundle().apply {
                putString("uuid", uuid)
                putBoolean("enable", true)
                // Components are flattened as "package/class".
                putStringArrayList("components", arrayListOf("com.example.maps/com.example.maps.MainActivity"))
            })).setup().get().also { idle(it) }
        val component = LauncherApplication.getComponent(home)
        edit()
        assertEquals(context.getString(R.string.tasker_no_purchase), ShadowToast.getTextOfLatestToast())
        // Without pro, only the toast shows and nothing is stored under the uuid.
        assertNull(component.database.getController().load(uuid))

        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false))
        val result = shadowOf(edit())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The blurb is the chosen app's label. The bundle goes back with its components unchanged.
        assertEquals("Maps", result.resultIntent.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"))
        val bundle = result.resultIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")!!
        assertEquals(listOf("com.example.maps/com.example.maps.MainActivity"), bundle.getStringArrayList("components"))
        assertEquals(uuid, component.database.getController().load(uuid)?.uuid)
    }

    @Test
    fun withKustomInstalledTheScreenShownAndTheMediaPlayerGoOutAsItsVariables() {
        HostApps.install("Kustom", "org.kustom.wallpaper")
        val home = home(listOf("Camera"), "Camera", "Music")
        // Every SEND_VAR broadcast so far, as "name=value". last() is the newest one.
        fun sent() = shadowOf(context).broadcastIntents.filter { it.action == "org.kustom.action.SEND_VAR" }
            .map { it.getStringExtra("org.kustom.action.VAR_NAME") + "=" + it.extras!!.get("org.kustom.action.VAR_VALUE") }
        openAppList(home)
        assertEquals("screen=1", sent().last())
        home.onBackPressed()
        idle(home)
        // Leaving the app list sends screen=0.
        assertEquals("screen=0", sent().last())

        val service = listener(home)
        playMedia(home, service, "com.example.music", PlaybackState.STATE_PLAYING)
        assertEquals("media-player=true", sent().last())
    }

    @Test
    fun aDoubleTapOnTheScrollbarAsksForTheAccessibilityServiceAndWithItOnLocksTheScreen() {
        val home = home(listOf("Camera"), "Camera", "Maps")
        LauncherApplication.getComponent(home).purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false))
        val settings = openSettings(home)
        tapIn(settings, home, "Features")
        tapIn(settings, home, "Double tap to lock")
        // The settings are closed so the touches below go to home.
        settings.finish()
        fun doubleTap() {
            val scrollbar = home.findViewById<android.view.View>(R.id.scrollView)
            // Two taps 150 ms apart, each an up 50 ms after its down. They land 10 px inside the
            // scrollbar's right edge at y 200.
            val t = android.os.SystemClock.uptimeMillis()
            listOf(0L, 150L).forEach {
                scrollbar.dispatchTouchEvent(android.view.MotionEvent.obtain(t + it, t + it, android.view.MotionEvent.ACTION_DOWN, scrollbar.width - 10f, 200f, 0))
                scrollbar.dispatchTouchEvent(android.view.MotionEvent.obtain(t + it, t + it + 50, android.view.MotionEvent.ACTION_UP, scrollbar.width - 10f, 200f, 0))
            }
            idle(home)
        }
        doubleTap()
        // With the service off, the double tap asks for it, and "Turn on" opens the accessibility
        // settings.
        click(home, "Turn on")
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(context).nextStartedActivity.action)

        val service = Robolectric.buildService(dralalio.launcher.lock_screen.LockScreenService::class.java).create().get()
        // The call runs by reflection. After it, the next double tap must perform the lock action
        // exactly once.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected") // the system runs the service once it is turned on
        doubleTap()
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
        service.onDestroy()
    }

    @Test
    fun theScreenshotButtonSavesAPngOfTheHomeScreenToThePictures() {
        val home = withSearchOnHome(home(listOf("Camera"), "Camera"))
        // The media store is installed before the screenshot so that its insert lands there.
        HostMediaStore.install()
        type(home, "screenshot")
        home.findViewById<android.view.View>(R.id.screenshotUi).performClick()
        idle(home)
        val image = HostMediaStore.images.single()
        // The name must be "Screenshot_", six digits, a dash, six digits, then ".png".
        assertTrue(image.values.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME).matches(Regex("Screenshot_\\d{6}-\\d{6}\\.png")))
        assertEquals("image/png", image.values.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE))
        // The pending flag must be cleared once the bytes are written, or the image stays hidden
        // from other apps.
        assertEquals(false, image.values.getAsBoolean(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(image.bytes.size() > 0)
        assertEquals("\ud83d\udcbe to Pictures folder", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helpAndPrivacyOpenInACustomTabOfTheBrowserAndWithoutABrowserSaySo() {
        val home = home(listOf("Camera"), "Camera")
        val settings = openSettings(home)
        tapIn(settings, home, "Help")
        val help = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://help.homescreen.example", help.action to help.dataString)
        assertTrue(help.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION)) // a plain view intent for a browser without custom tabs
        tapIn(settings, home, "Advanced")
        shadowOf(context).checkActivities(true) // no browser
        // The privacy policy sits under "Advanced". With no browser to resolve the link, it shows
        // the not-available toast.
        tapIn(settings, home, context.getString(R.string.action_privacy_policy))
        assertEquals(context.getString(R.string.error_app_not_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theStreamRefusesToOpenAndItsMessagesRoundTripAsTheirTypesUnderTheirWireNames() {
        val stream = Intent().setComponent(android.content.ComponentName(context, NiagaraStreamActivity::class.java))
        assertEquals(NiagaraStreamActivity::class.java.name, context.packageManager.resolveActivity(stream, 0)?.activityInfo?.name)
        // The activity resolves from the manifest, yet creating it throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Robolectric.buildActivity(NiagaraStreamActivity::class.java, stream).create() }
        val json = LauncherApplication.getComponent(context).json
        val request = encodeRequest(VoteRequest(7, 2), json)
        assertEquals(VoteRequest(7, 2), json.decodeFromString(PolymorphicSerializer(WebSocketRequest::class), request))
        // The polymorphic serializer writes and reads the type name, so each response decodes back
        // to its own class.
        fun roundTrip(response: WebSocketResponse) = json.encodeToString(PolymorphicSerializer(WebSocketResponse::class), response)
            .let { it to json.decodeFromString(PolymorphicSerializer(WebSocketResponse::class), it) }
        val (voteJson, vote) = roundTrip(VoteResponse(200))
        assertEquals(VoteResponse(200), vote)
        // The status goes out under the wire name "status".
        assertTrue(voteJson, voteJson.contains("\"status\":200"))
        // The vote option's data is a raw JSON element and must survive the round trip as is.
        val post = Post(3, "Poll", "vote", true, 1_600_000_000_000L, voteOptions = listOf(VoteOption(1, json.parseToJsonElement("{\"label\":\"Yes\"}"))))
        assertEquals(GetPostByIdResponse(200, post), roundTrip(GetPostByIdResponse(200, post)).second)
        // SparseIntArray does not override equals, so its entries are compared one by one: keys 1
        // and 2, with counts 5 and 8.
        val counts = roundTrip(GetVotesForPostResponse(200, 3, android.util.SparseIntArray().apply { put(1, 5); put(2, 8) })).second as GetVotesForPostResponse
        assertEquals(listOf(200, 3, 5, 8), listOf(counts.responseType, counts.id, counts.voteData[1], counts.voteData[2]))
    }
}
