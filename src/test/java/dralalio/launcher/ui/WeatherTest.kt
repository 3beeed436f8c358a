package dralalio.launcher.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.InputType
import android.widget.EditText
import dralalio.launcher.R
import dralalio.launcher.ShadowGoogleApiAvailability
import dralalio.launcher.ShadowHostGeocoder
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.PurchaseEntitlement
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.ui.PurchaseProActivity
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import weather.server.WeatherServer

// Weather, a pro feature: the test sets the pro state and the server's token by its own calls.
@RunWith(RobolectricTestRunner::class)
class WeatherTest : LauncherDriver() {
    /**
     * This is a var because the server-down test starts a new server on the same port.
     */
    private var server = WeatherServer.start()

    @Before fun onlineWithServerAndPlayServices() {
        // The launcher takes the server's address from this property, which is cleared again in
        // stopServer.
        System.setProperty("dralalio.launcher.weather.server", server.address)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The active network is given the internet capability so that it counts as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        ShadowGoogleApiAvailability.installPlayServices()
        // The geocoder answers both the typed search and the lookup of the current location with
        // this place.
        ShadowHostGeocoder.places += Address(Locale.US).apply { latitude = 48.21; longitude = 16.37; locality = "Vienna"; setAddressLine(0, "Vienna, Austria") }
    }

    @After fun stopServer() { server.stop(); System.clearProperty("dralalio.launcher.weather.server") }

    /**
     * Pro, and with [token] the server's token that a past purchase left (restored, so the store's sync leaves it be
     * until the next verification, which the licence server refuses).
     */
    private fun pro(activity: HomeActivity, token: Boolean = false) {
        val component = LauncherApplication.getComponent(activity)
        // The insert runs on another thread, and get() blocks until the row is stored, before the
        // pro state is set.
        if (token) Executors.newSingleThreadExecutor().submit { component.database.purchaseDao().insertAll(listOf(
            PurchaseEntitlement("GPA.1", "6.iap.pro.lifetime", System.currentTimeMillis(), "GPA.1", "token-1", 8))) }.get()
        idle(activity)
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false))
    }

    private fun weatherAt(activity: HomeActivity, latitude: Float, longitude: Float) {
        pro(activity, token = true)
        LauncherApplication.getComponent(activity).preferences.edit().putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", latitude)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", longitude).putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).apply()
        // The cache file appearing marks a finished fetch; apply() above is asynchronous, so this
        // waits for it.
        idleUntil(activity) { cache.exists() }
    }

    private val cache = File(context.cacheDir, "weather2")

    /** Runs the main thread until [done]: the fetch runs on its own threads, in real time. */
    private fun idleUntil(activity: HomeActivity, done: () -> Boolean) {
        // The loop runs up to 100 rounds. Each round sleeps 100 ms of real time and advances the
        // main looper by 1 s, so delayed retries come due. That gives about 10 s real time and 100
        // s looper time before the error.
        repeat(100) { if (done()) return idle(activity) else Thread.sleep(100).also { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) } }
        error("not done")
    }

    private fun prefs(activity: HomeActivity) = LauncherApplication.getComponent(activity).preferences

    @Test
    fun turningWeatherOnAsksForAFixedLocationByAddressOrByCoordinates() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        pro(activity)
        val settings = openGlanceFeature(activity, R.string.weather)
        tapIn(settings, activity, context.getString(R.string.preview_enable))
        tapIn(settings, activity, context.getString(R.string.open_location_picker_dialog_static))
        val input = settings.window.decorView.findViewById<EditText>(R.id.weather_location)
        assertEquals(InputType.TYPE_CLASS_TEXT, input.inputType and InputType.TYPE_MASK_CLASS) // the keyboard types the place
        input.setText("vienna")
        // Action id 2 is EditorInfo.IME_ACTION_GO, which starts the search.
        input.onEditorAction(2)
        idle(activity)
        tapIn(settings, activity, context.getString(R.string.action_use_fixed_location))
        assertEquals("Vienna", prefs(activity).getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null))
        // The stored longitude is the found place's, 16.37.
        assertEquals(16.37f, prefs(activity).getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 0f))

        tapIn(settings, activity, context.getString(R.string.features_at_a_glance_summary))
        tapIn(settings, activity, context.getString(R.string.weather))
        tapIn(settings, activity, "Vienna") // the dialog's location row, to choose again
        tapIn(settings, activity, context.getString(R.string.open_location_picker_dialog_static))
        // Coordinates are typed as latitude and longitude, separated by a space.
        settings.window.decorView.findViewById<EditText>(R.id.weather_location).apply { setText("-33.92 18.42") }.onEditorAction(2)
        idle(activity)
        assertTrue(texts(settings.window.decorView).contains("33°92'S 18°42'E")) // no place there: the coordinates stand
        tapIn(settings, activity, context.getString(R.string.action_use_fixed_location))
        assertEquals(-33.92f, prefs(activity).getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 0f))
    }

    @Test
    fun theForecastIsFetchedCachedAndShownInFahrenheitInTheUsWithItsHoursInTheAgenda() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        weatherAt(activity, 48.21f, 16.37f)
        // This is the server's own forecast for the same place and time, in °C.
        val celsius = WeatherServer.forecast(48.21, 16.37, "en", System.currentTimeMillis() / 1000).forecast.current.temperature
        val shown = rows(activity).first { it.size > 2 }.last()
        // The locale is US, so the value is shown in °F. For example, 20 °C shows as 68; a
        // difference of 1 allows for rounding.
        assertTrue("$shown for $celsius °C", abs(shown.removeSuffix("°").toInt() - (celsius * 9 / 5 + 32)) <= 1)
        assertTrue(cache.readText().contains("\"hourly\""))

        activity.findViewById<android.view.View>(R.id.dat_container).performClick()
        idle(activity)
        // the agenda's entries, not only those that fit on the screen beside the minutes' rows, which come and go with the hour
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val hours = views(activity.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is app.launcher.HourlyWeatherAdapter }
        // Every item is bound, not only the views on screen, so the count covers the whole agenda.
        val agenda = hours.adapter!!.let { adapter -> (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(hours, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView.findViewById<TextView>(R.id.title).text.toString() } }
        // At least twelve hourly labels such as "3 PM" must be present.
        assertTrue(agenda.toString(), agenda.count { Regex("\\d+ [AP]M").matches(it) } >= 12)
    }

    @Test
    fun withTheServerDownTheFetchRetriesWithBackoffAndTheCachedForecastStays() {
        // The port is kept so that the restarted server can be reached at the same address.
        val port = server.address.substringAfterLast(":").toInt()
        val activity = home(listOf("Camera"), "Camera", "Maps")
        weatherAt(activity, 48.21f, 16.37f)
        val shown = rows(activity).first { it.size > 2 }
        // Turning weather off and on again makes the launcher consider a fetch anew.
        prefs(activity).edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", false).apply()
        idle(activity)
        // The cache is aged by two hours so that a refresh is due.
        cache.setLastModified(System.currentTimeMillis() - 7_200_000L) // two hours old: due again
        server.stop()
        prefs(activity).edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).apply()
        idle(activity)
        // While the server is down, the forecast already shown stays.
        assertEquals(shown, rows(activity).first { it.size > 2 })
        // The failed fetch does not rewrite the cache, so it is still more than an hour old.
        assertTrue(cache.lastModified() < System.currentTimeMillis() - 3_600_000L)
        server = WeatherServer.start(port) // back: the next retry reaches it
        // Once the server is back, a retry rewrites the cache within the minute.
        idleUntil(activity) { cache.lastModified() > System.currentTimeMillis() - 60_000L }
    }

    @Test
    fun theCurrentLocationIsTheLastKnownFixWithPermissionAndWithoutItThePermissionIsAskedThenExplained() {
        val locations = context.getSystemService(LocationManager::class.java)
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The device reports 48.2, 16.4. The geocoder's place there lies at 48.21, which is what
        // gets stored.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.2; longitude = 16.4; time = System.currentTimeMillis() })
        val activity = home(listOf("Camera"), "Camera", "Maps")
        pro(activity)
        val settings = openGlanceFeature(activity, R.string.weather)
        tapIn(settings, activity, context.getString(R.string.preview_enable))
        tapIn(settings, activity, context.getString(R.string.open_location_picker_dialog_dynamic))
        val request = shadowOf(activity).lastRequestedPermission
        // Only fine location is asked for.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(activity)
        assertTrue(texts(settings.window.decorView).contains(context.getString(2131820747)))
        tapIn(settings, activity, context.getString(R.string.open)) // asks once more; denied again, the app's settings open
        shadowOf(activity).lastRequestedPermission.let { activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        idle(activity)
        // All started activities are drained, since others may be queued ahead of the app's
        // settings.
        assertTrue(generateSequence { shadowOf(context).nextStartedActivity }.any { it.action == android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS })

        // With the permission granted, the current location is read without asking again.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tapIn(settings, activity, context.getString(R.string.features_at_a_glance_summary))
        tapIn(settings, activity, context.getString(R.string.weather))
        tapIn(settings, activity, context.getString(R.string.location))
        tapIn(settings, activity, context.getString(R.string.open_location_picker_dialog_dynamic))
        assertEquals("Vienna", prefs(activity).getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null))
        assertEquals(48.21f, prefs(activity).getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 0f)) // the place found there
        assertTrue(prefs(activity).getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false))
    }

    @Test
    fun withoutProTheWeatherDialogLeadsToThePurchaseScreen() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val settings = openGlanceFeature(activity, R.string.weather)
        // Without pro, the dialog has no enable row.
        assertFalse(texts(settings.window.decorView).contains(context.getString(R.string.preview_enable)))
        tapIn(settings, activity, "Upgrade to Pro")
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        // Weather stays off after offering the upgrade.
        assertFalse(prefs(activity).getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false))
    }
}
