/*
 * Keeps the weather widget's settings in shared preferences and drives the dialogs and location
 * lookups that fill them. A location can be typed as a place name or a "lat lng" pair and resolved
 * through the platform Geocoder, or fetched from the fused location provider after the permission
 * and location-settings checks. Either way it ends in saveLocation, which writes name, coordinates
 * and a timestamp together, and savedLocation reads them back with -1 as the empty marker.
 * Language and unit choices are also preferences, with defaults derived from the device locale.
 * The companion maps weather condition codes and precipitation data to icons, precipitation types
 * and display strings.
 */
package weather

import app.launcher.PermissionState
import app.launcher.OpenLocationChooserCoroutine
import app.launcher.AddressDialogAction
import app.launcher.DialogSetupFunction
import app.launcher.AutomaticLocationPrompt
import app.launcher.PermissionResultListener
import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.view.View
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.WeatherCondition
import dralalio.launcher.backend.model.common.toFahrenheit
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.LocationUtil
import app.launcher.WeatherSettings.HelpTextBuilder
import app.launcher.WeatherSettings.LocationFailureForwarder
import app.launcher.WeatherSettings.LocationSuccessListener
import app.launcher.screenBounds
import app.launcher.withSettingsFragment
import app.launcher.Coordinates
import app.launcher.CurrentConditions
import app.launcher.WeatherProvider
import app.launcher.FixedLocationAddressCoroutine
import app.launcher.FixedLocationAddressesCoroutine
import app.launcher.LocationChoiceClickHandler
import app.launcher.setEditorActionListener
import android.text.InputType
import com.google.android.material.textfield.TextInputEditText
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.ViewAnimations
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds no state besides host: every setting is read from and written to host.preferences on each
 * access, so nothing is cached here.
 */
class WeatherManager(internal val host: FullCoreComponent) {
    
    internal val context: Context get() = host.context
    internal val preferences get() = host.preferences

    /**
     * Hands checkLocationServicesAndFetch to the activity event hub, which supplies the activity
     * as a weak reference. The location flow needs an activity for the settings resolution and the
     * dialogs.
     */
    internal fun fetchLocationWithActivity() {
        host.activityEventHub.notifyActivities { hostRef: WeakReference<BaseActivity> ->
            checkLocationServicesAndFetch(hostRef)
        }
    }

    // Accepts input like "48.2 16.37" (latitude, longitude)
    internal fun parseCoordinates(text: String): Coordinates? {
        // A string with any letter, or without a space, is rejected before parsing. Names like
        // "Vienna" therefore fall through to the name search, and exponent forms such as "1e2" are
        // refused too.
        if (text.any { it.isLetter() } || !text.contains(" ")) {
            return null
        }
        // Splitting on single spaces means two spaces yield an empty piece, whose toFloat throws,
        // so "48.2  16.37" returns null.
        val values = try {
            text.split(" ").map { it.toFloat() }
        } catch (e: NumberFormatException) {
            return null
        }
        // Three or more numbers are rejected; only a latitude and longitude pair is accepted.
        if (values.size != 2) {
            return null
        }
        // Both range checks use absolute values: latitude must be within ±90 and longitude within
        // ±180. For example, "91 10" and "10 -181" both return null, while "-33.9 151.2" passes.
        if (abs(values[0]) > 90.0) {
            return null
        }
        if (abs(values[1]) > 180.0) {
            return null
        }
        return Coordinates(values[0], values[1])
    }

    /**
     * Asks for fine location on the activity's scope and returns at once if the activity is gone.
     * When the permission is granted, it opens the automatic location prompt and passes
     * isDynamicChecked through. When it is denied permanently, the request goes to the permission
     * manager with a string resource instead. Any other result does nothing.
     */
    internal fun checkLocationPermissionAndOpenRequestLocationDialog(hostRef: WeakReference<BaseActivity>, isDynamicChecked: Boolean) {
        val activity = hostRef.get() ?: return
        activity.launch {
            when (host.permissionManager.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionState.GRANTED -> showAutomaticLocationPrompt(hostRef, isDynamicChecked)
                PermissionState.DENIED_FOREVER -> host.permissionManager.registerPermissionRequest(
                    host,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    2131820747
                )
                else -> Unit
            }
        }
    }

    /**
     * Opens the manual location dialog that DialogBuilder configures below.
     */
    internal fun showLocationDialog(hostRef: WeakReference<BaseActivity>) {
        host.dialogManager.show(DialogBuilder(hostRef))
    }

    /**
     * Shows the dialog that offers either manual entry or a new automatic lookup; see
     * LocationFixedDialog.
     */
    internal fun showLocationDeniedDialog(hostRef: WeakReference<BaseActivity>) {
        host.dialogManager.show(LocationFixedDialog(hostRef))
    }

    /**
     * Without Google Play services the fused provider can't be used, so the setup dialog is shown
     * and no fetch starts. Otherwise the chooser coroutine runs only while the activity still
     * exists and isn't finishing.
     */
    internal fun checkLocationServicesAndFetch(hostRef: WeakReference<BaseActivity>) {
        if (!LauncherShortcuts.isGooglePlayServicesAvailable(context)) {
            host.dialogManager.show(DialogSetupFunction)
            return
        }
        val activity = hostRef.get()
        if (activity != null && !activity.isFinishing) {
            hostRef.get()?.launch(block = OpenLocationChooserCoroutine(this, hostRef))
        }
    }

    /**
     * Lets the user confirm a resolved place. The address may be null when the coordinates
     * couldn't be named, which is why the coordinates are passed separately.
     */
    internal fun showAddressDialog(hostRef: WeakReference<BaseActivity>, address: Address?, coordinates: Coordinates) {
        host.dialogManager.show(AddressDialogAction(this, address, coordinates, hostRef))
    }

    internal fun showAutomaticLocationPrompt(hostRef: WeakReference<BaseActivity>, isDynamicChecked: Boolean) {
        host.dialogManager.show(AutomaticLocationPrompt(this, hostRef, isDynamicChecked))
    }

    /**
     * Doubles are narrowed to Float because preferences store them with putFloat; about seven
     * significant digits survive.
     */
    internal fun saveLocation(latitude: Double, longitude: Double, locationName: String?) {
        saveLocation(latitude.toFloat(), longitude.toFloat(), locationName)
    }

    private fun saveLocation(latitude: Float, longitude: Float, locationName: String?) {
        // All four keys go in one edit, so name, coordinates and timestamp are written together.
        // The timestamp is wall-clock milliseconds and is read back by getLocationTimestamp.
        preferences.edit {
            putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", locationName)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", latitude)
            putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", longitude)
            putLong("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP", System.currentTimeMillis())
        }
    }

    /**
     * True when neither stored coordinate equals the -1 marker; see savedLocation.
     */
    internal fun hasSavedLocation() = savedLocation != null

    /**
     * Reverse-geocodes to at most one address and must run off the main thread, which the
     * assertion enforces. It returns null when no geocoder backend is present, when the result is
     * empty, or on any exception.
     */
    internal fun geocodeLocation(latitude: Double, longitude: Double): Address? {
        LauncherShortcuts.assertNotOnMainThread()
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Forward search for up to three places. Results without coordinates or locality are dropped,
     * so a successful lookup can return an empty list, while null means the lookup threw. The
     * location dialog tells these two cases apart.
     */
    internal fun searchLocations(location: String): List<Address>? {
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            geocoder.getFromLocationName(location, 3)
                ?.filter { it.hasLatitude() && it.hasLongitude() && !it.locality.isNullOrEmpty() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Example: (48.2, 16.37) becomes "48°20'N 16°37'E", and (-5.5, -0.25) becomes "05°50'S
     * 00°25'W". The sign turns into the hemisphere letter. The pattern "00.00" keeps two digits on
     * each side of the separator, and the trailing digits are hundredths of a degree.
     */
    internal fun formatCoordinates(coordinates: Coordinates): String {
        val lat = coordinates.latitude
        val lng = coordinates.longitude
        val latDir = if (lat >= 0) "N" else "S"
        val lngDir = if (lng >= 0) "E" else "W"
        // The separator is set on the symbols object and assigned back, because DecimalFormat
        // returns a copy of its symbols and applies changes only through the setter.
        val formatter = DecimalFormat("00.00").apply {
            decimalFormatSymbols = decimalFormatSymbols.apply { decimalSeparator = '°' }
        }
        return "${formatter.format(abs(lat))}'$latDir ${formatter.format(abs(lng))}'$lngDir"
    }

    internal fun getLocationLabel(): String {
        val context = host.context
        // A stored name wins; otherwise the saved coordinates are formatted, so a location saved
        // without a locality still shows as coordinates.
        val locationName = host.preferences.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
            ?: savedLocation?.let(::formatCoordinates)

        if (locationName != null) {
            // For a dynamic location, the name is embedded in a template together with the update
            // action text; a fixed one shows the bare name. With no name and no coordinates, the
            // empty title is returned.
            return if (!host.preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)) {
                locationName
            } else {
                host.context.getString(R.string.location_menu_item_title_dynamic, context.getText(R.string.location_action_update), locationName)
            }
        }

        return context.getString(R.string.location_menu_item_title_empty)
    }

    /**
     * Stores the address with its locality as the name. A null locality makes the label fall back
     * to formatted coordinates.
     */
    internal fun onAddressResolved(address: Address) {
        saveLocation(address.latitude, address.longitude, address.locality)
    }

    /**
     * Only the default locale's country is checked. These three country codes default to
     * non-metric units in isMetricUnits.
     */
    private fun isImperialCountry(): Boolean {
        val country = Locale.getDefault().country
        return arrayOf("US", "LR", "MM").contains(country)
    }

    /**
     * Walks the configured locales in priority order: the full list from Nougat on, the single
     * locale before. For each locale, it tries every supported language both as the bare language
     * code and as language_country with a lowercase country. For example, a zh-TW locale can match
     * "zh" or "zh_tw". The first match wins; with none, the result is "en".
     */
    private fun detectDefaultLanguage(): String {
        val config = context.resources.configuration
        val locales = if (SdkVersionFlags.isAtLeastNougat) {
            (0 until config.locales.size()).map(config.locales::get)
        } else {
            listOf(config.locale)
        }
        for (locale in locales) {
            for (language in WeatherProvider.languages) {
                if (language.equals(locale.language)) return language

                val localeCode = "${locale.language}_${locale.country.lowercase(Locale.ROOT)}"
                if (language.equals(localeCode)) return localeCode
            }
        }
        return "en"
    }

    /**
     * Opens a fixed external app's main activity by explicit component. The options prefer a
     * clip-reveal animation from sourceView and fall back to slide-in-from-bottom when that gives
     * null. Any exception from startActivity, such as the app not being installed, returns false
     * instead of propagating.
     */
    fun openOtherWeatherApp(sourceView: View?): Boolean {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName("uk.co.openweather", "uk.co.openweather.MainActivity"))
        val context = context
        intent.withSettingsFragment()
        intent.sourceBounds = sourceView?.screenBounds
        val options = ViewAnimations.makeClipRevealOptions(sourceView)
            ?: ViewAnimations.makeSlideInBottomOptions(context)
        return try {
            context.startActivity(intent, options)
            true
        } catch (e: Exception) {
            false
        }
    }


    /**
     * Both coordinates use -1 as the absent marker, which clearLocation writes. If either stored
     * value equals -1, the result is null.
     */
    val savedLocation: Coordinates? get() {
        val prefs = preferences
        val lat = prefs.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1f)
        val lng = prefs.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1f)
        if (lat != -1f && lng != -1f) {
            return Coordinates(lat, lng)
        }
        return null
    }

    /** The weather widget's dialog: its preview, location and the switch that turns it on. */
    fun openSettings() = host.dialogManager.show(configure = app.launcher.WeatherSettings.HelpTextBuilder(this))

    /**
     * Needs both the stored switch and the purchase flags; turning the switch on alone doesn't
     * enable the widget.
     */
    val isEnabled: Boolean get() {
        return preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) &&
            host.purchaseManager.getPurchaseFlags().enabled
    }

    val isLocationDynamic: Boolean get() {
        return preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)
    }

    /**
     * Clears only a fixed location; a dynamic location, or no location, is left as it is.
     */
    fun clearStaticLocation() {
        if (savedLocation != null && !isLocationDynamic) {
            clearLocation()
        }
    }

    fun setLocationDynamic(isDynamic: Boolean) {
        preferences.edit { putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", isDynamic) }
    }

    /**
     * The reverse lookup runs on Dispatchers.Default to satisfy geocodeLocation's off-main-thread
     * check. The coordinates are saved even when no locality is found, with a null name.
     */
    private suspend fun applyLocation(latitude: Double, longitude: Double) {
        val locationName = withContext(Dispatchers.Default) {
            geocodeLocation(latitude, longitude)?.locality
        }

        saveLocation(latitude, longitude, locationName)
    }

    /**
     * A stored choice wins. Without one, the default is metric everywhere except the countries
     * isImperialCountry lists.
     */
    val isMetricUnits: Boolean get() {
        return preferences.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", isImperialCountry().not())
    }

    /**
     * First checks the location settings. If they are satisfied, it tries a fresh fix and then the
     * last known one. If they aren't and the failure is resolvable, it shows the system resolution
     * and retries with showResolution false, so the user is asked at most once per call. Returns
     * null when the activity is gone, no fix is found, or the resolution isn't completed.
     */
    internal suspend fun requestCurrentLocation(hostRef: WeakReference<BaseActivity>, showResolution: Boolean = true): Location? {
        val activity = hostRef.get() ?: return null
        val locationClient = LocationServices.getFusedLocationProviderClient(activity) ?: return null
        val settingsRequestBuilder = LocationSettingsRequest.Builder()
        settingsRequestBuilder.addLocationRequest(LocationUtil.createLocationRequest())

        // Resumes with null when the location settings are satisfied, else with the failure
        val settingsError = suspendCoroutine<Exception?> { continuation ->
            val currentActivity = hostRef.get()
            if (currentActivity == null) {
                // A vanished activity resumes with a non-null exception that is not resolvable, so
                // the call ends with null below.
                continuation.resume(NullPointerException())
            } else {
                LocationServices.getSettingsClient(currentActivity)
                    .checkLocationSettings(settingsRequestBuilder.build())
                    .addOnSuccessListener(LocationSuccessListener(continuation))
                    .addOnFailureListener(currentActivity, LocationFailureForwarder(continuation))
            }
        }
        // Reached only with satisfied settings. If both lookups return null, the null error isn't
        // a ResolvableApiException, so the next check returns null.
        if (settingsError == null) {
            LocationUtil.getCurrentLocation(locationClient, LocationUtil.createLocationRequest())
                ?.let { return it }
            LocationUtil.getLastKnownLocation(locationClient)?.let { return it }
        }
        if (settingsError !is ResolvableApiException || !showResolution) {
            return null
        }

        // Lets the user fix the location settings, then tries once more without asking again
        val resolved = suspendCancellableCoroutine<Boolean> { continuation ->
            val currentActivity = hostRef.get()
            if (currentActivity == null) {
                continuation.resume(false)
            } else {
                val activityBridge = host.activityEventHub
                val listener = PermissionResultListener(activityBridge, continuation)
                activityBridge.addListener(listener)
                continuation.invokeOnCancellation { activityBridge.removeListener(listener) }
                settingsError.startResolutionForResult(currentActivity, 5403)
            }
        }
        if (!resolved) {
            return null
        }
        // The retry passes false, so a second failure returns null instead of opening another
        // resolution.
        return requestCurrentLocation(hostRef, false)
    }

    fun setLanguage(language: String) {
        preferences.edit { putString("dralalio.launcher.key.WEATHER_LANGUAGE", language) }
    }

    fun showLanguageDialog() {
        host.dialogManager.show(HelpTextBuilder(this))
    }

    /**
     * True when the widget is on but has no saved location yet.
     */
    fun hasLocationDialogShown() = isEnabled && !hasSavedLocation()

    fun clearLanguage() {
        preferences.edit { remove("dralalio.launcher.key.WEATHER_LANGUAGE") }
    }

    /**
     * Null until setLanguage runs or getLanguageOrDefault stores the detected language;
     * clearLanguage makes it null again.
     */
    val language: String? get() {
        val language = preferences.getString("dralalio.launcher.key.WEATHER_LANGUAGE", null)
        return language
    }

    /**
     * Zero when no location was ever saved. clearLocation also refreshes it, because it goes
     * through saveLocation.
     */
    fun getLocationTimestamp() = preferences.getLong("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP", 0L)

    /**
     * Passes the current unit choice, whether stored or the locale default, to the units dialog.
     */
    fun showLanguageDialogWithMetric() {
        val allowMetric = isMetricUnits
        host.dialogManager.showDialog(SelectionDialog(host, UnitsChoiceDialog(this, allowMetric)))
    }

    /**
     * Saves the new fix through applyLocation, so the name comes from reverse geocoding.
     */
    suspend fun onLocationChanged(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    /**
     * The detected language is stored on first use. Later calls return that stored value even if
     * the device locale changes, until clearLanguage runs.
     */
    fun getLanguageOrDefault(): String {
        return language ?: detectDefaultLanguage().also(::setLanguage)
    }

    /**
     * Writes the -1 marker to both coordinates and a null name; saveLocation also stamps the
     * current time.
     */
    fun clearLocation() {
        saveLocation(-1f, -1f, null)
    }

    // Sample conditions used to preview the weather display
    fun getWeatherConditions(): List<CurrentConditions> {
        // Temperatures below are in Celsius and are converted with toFahrenheit when metric units
        // are off. Each entry becomes a condition with timestamp 0, a rounded string such as
        // "-2°", and its icon. Every code here must be handled by getWeatherIcon, or the preview
        // throws; "04dn" ends in 'n', so it picks a night icon.
        val useMetric = isMetricUnits
        return listOf(
            28f to WeatherCondition(800, "clear sky", "01d"),
            12f to WeatherCondition(501, "moderate rain", "10d"),
            12f to WeatherCondition(771, "squalls", "50d"),
            22f to WeatherCondition(800, "clear sky", "01n"),
            26f to WeatherCondition(802, "few clouds", "03d"),
            -2f to WeatherCondition(601, "snow", "13d"),
            17f to WeatherCondition(301, "drizzle", "09d"),
            10f to WeatherCondition(801, "few clouds", "02n"),
            32f to WeatherCondition(211, "thunderstorm", "11n"),
            18f to WeatherCondition(803, "overcast clouds", "04dn"),
            0f to WeatherCondition(611, "sleet", "13d"),
            3f to WeatherCondition(741, "fog", "50d"),
            16f to WeatherCondition(522, "heavy intensity shower rain", "09d")
        ).map { (temp, condition) ->
            val temperature = if (useMetric) temp else temp.toFahrenheit()
            CurrentConditions(0L, formatTemperature(temperature), getWeatherIcon(condition))
        }
    }

    /**
     * Configures the dialog that showLocationDeniedDialog opens. The positive button opens manual
     * entry. The negative button restarts the permission check and the automatic prompt with the
     * dynamic option unchecked.
     */
    inner class LocationFixedDialog constructor(
        private val weakRef: WeakReference<BaseActivity>
    ) : (ActionDialog.Builder) -> Unit {
        override fun invoke(builder: ActionDialog.Builder) {
            builder.setTitle(R.string.location_fixed_title)
            builder.setPositiveButton(R.string.edittext_location, ConfirmClick())
            builder.setNegativeButton(R.string.location_action_update, CancelClick())
        }

        inner class ConfirmClick : (ActionSheetDialog, View) -> Unit {
            override fun invoke(dialog: ActionSheetDialog, v: View) {
                showLocationDialog(weakRef)
            }
        }

        inner class CancelClick : (ActionSheetDialog, View) -> Unit {
            override fun invoke(dialog: ActionSheetDialog, v: View) {
                checkLocationPermissionAndOpenRequestLocationDialog(weakRef, false)
            }
        }
    }

    /**
     * Configures the manual location dialog, in which the user types a place name or a "lat lng"
     * pair and confirms with the keyboard action.
     */
    private inner class DialogBuilder constructor(
        private val weakRef: WeakReference<BaseActivity>
    ) : (ActionDialog.Builder) -> Unit {
        override fun invoke(builder: ActionDialog.Builder) {
            builder.setTitle(R.string.edittext_location)
            builder.setCancelButton(LocationChoiceClickHandler(this@WeatherManager, weakRef))
            builder.setContentLayout(R.layout.dialog_weather_location) { v ->
                val dialog = this
                val locationEdit = v.findViewById<TextInputEditText>(R.id.weather_location)

                locationEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS

                // Focuses the field and shows the keyboard as the content is set up.
                dialog.focusAndShowInput(locationEdit)

                // Runs on keyboard action 2. Coordinates that parse skip the name search and go
                // straight to FixedLocationAddressCoroutine. Anything else, including an empty
                // query, goes to the name search. Both lookups run on Dispatchers.IO inside the
                // dialog's coroutine scope.
                locationEdit.setEditorActionListener(2) {
                    val query = locationEdit.text?.toString() ?: ""

                    val coordinates = parseCoordinates(query)
                    dialog.coroutineScope.launch {
                        if (coordinates != null) {
                            val address = withContext(Dispatchers.IO, FixedLocationAddressCoroutine(this@WeatherManager, coordinates))
                            showAddressDialog(weakRef, address, coordinates)
                        } else {
                            val addresses = withContext(Dispatchers.IO, FixedLocationAddressesCoroutine(this@WeatherManager, query))

                            // The error is chosen as follows. An empty query gives invalid. A null
                            // list gives the no-service text if the platform has no geocoder,
                            // otherwise not found. An empty list gives invalid. Any results give
                            // no error, which also clears an earlier error on the field.
                            val resId = when {
                                query.isEmpty() -> {
                                    R.string.edittext_location_error_invalid
                                }
                                addresses == null -> {
                                    if (!Geocoder.isPresent()) {
                                        R.string.edittext_location_error_invalid_noservice
                                    } else {
                                        R.string.edittext_location_error_notfound
                                    }
                                }
                                addresses.isEmpty() -> {
                                    R.string.edittext_location_error_invalid
                                }
                                else -> {
                                    null
                                }
                            }

                            locationEdit.error = resId?.run {
                                dialog.controller.getText(resId)
                            }

                            // Only the first result is offered for confirmation, with its
                            // coordinates narrowed to Float like the stored ones.
                            if (addresses != null && addresses.isNotEmpty()) {
                                val firstAddress = addresses.first()

                                showAddressDialog(
                                    hostRef = weakRef,
                                    address = firstAddress,
                                    coordinates = Coordinates(
                                        latitude = firstAddress.latitude.toFloat(),
                                        longitude = firstAddress.longitude.toFloat()
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Code ranges shared by getWeatherIcon and getPrecipitationType. cloudRange starts at 801
         * because 800 is handled on its own.
         */
        private val successRange = IntRange(200, 299)
        private val redirectRange = IntRange(300, 399)
        private val clientErrorRange = IntRange(500, 599)
        private val snowRange = IntRange(600, 699)
        private val atmosphereRange = IntRange(700, 799)
        private val cloudRange = IntRange(801, 809)

        /**
         * Single codes that take a different icon from the rest of their range. They are matched
         * before the ranges that contain them.
         */
        private val drizzleCodes = arrayOf(500, 520)
        private val moderateRainCodes = arrayOf(501, 521, 531)
        private val heavyRainCodes = arrayOf(502, 522)
        private val sleetRange = IntRange(611, 622)

        private val squallAndTornadoCodes = arrayOf(771, 781)

        private val cloudyCodes = arrayOf(802, 803)

        // Maps a weather condition code to its icon drawable; day and night icons are told apart by the icon name's last letter
        fun getWeatherIcon(condition: WeatherCondition): Int {
            // Branch order matters, because the first match wins. For example, 500 hits
            // drizzleCodes, 511 its own case, and 503 clientErrorRange. 611 hits sleetRange before
            // snowRange, and 771 hits squallAndTornadoCodes before atmosphereRange. 801 to 803
            // pick a variant before cloudRange, leaving that range only 804 to 809. Codes outside
            // every branch throw SwitchCaseException, as do 800 to 803 with an icon not ending in
            // 'd' or 'n'.
            return when (condition.id) {
                in successRange -> 2131231003
                in redirectRange, in drizzleCodes -> 2131230999
                in moderateRainCodes -> 2131231000
                in heavyRainCodes -> 2131230998
                511 -> 2131231002
                in clientErrorRange -> 2131231000
                in sleetRange -> 2131231001
                in snowRange -> 2131231002
                in squallAndTornadoCodes -> 2131231005
                in atmosphereRange -> 2131230997
                800 -> when (condition.icon.last()) {
                    'd' -> 2131230992
                    'n' -> 2131230993
                    else -> throw SwitchCaseException("Invalid icon type " + condition.icon)
                }
                801 -> when (condition.icon.last()) {
                    'd' -> 2131230995
                    'n' -> 2131230996
                    else -> throw SwitchCaseException("Invalid icon type " + condition.icon)
                }
                in cloudyCodes -> when (condition.icon.last()) {
                    'd' -> 2131230990
                    'n' -> 2131230991
                    else -> throw SwitchCaseException("Invalid icon type " + condition.icon)
                }
                in cloudRange -> 2131230994
                else -> throw SwitchCaseException(
                    "Unhandled weather " + condition.id + " with icon " + condition.icon
                )
            }
        }

        /**
         * The percentage is forced whenever the condition has any precipitation type other than
         * NONE; a null condition leaves the decision to the threshold. getPrecipitationType throws
         * for unhandled codes, and this call propagates that.
         */
        fun formatPrecipitationChance(precipitation: Float, condition: WeatherCondition?): String? {
            return formatPrecipitation(
                precipitation,
                condition != null && getPrecipitationType(condition) != PrecipitationType.NONE
            )
        }

        fun formatPrecipitation(precipitationChance: Float, alwaysFormat: Boolean): String? {
            // Round to multiple
            val roundedChance = (precipitationChance * 10).roundToInt() * 10
            return if (roundedChance >= 25 || alwaysFormat) "$roundedChance%" else null
        }

        fun formatTemperature(temperature: Float): String {
            // Rounds to a whole degree, so 21.5 becomes "22°". No unit letter is added, so Celsius
            // and Fahrenheit look alike.
            return "${temperature.roundToInt()}\u00B0"
        }

        fun getPrecipitationIcon(type: PrecipitationType, precipitationChance: Float): Int {
            // Only RAIN depends on the value: up to 2.5 gives the drizzleCodes icon, up to 7.6 the
            // moderateRainCodes icon, and above that the heavyRainCodes icon. NONE shares
            // cloudRange's icon. The other types reuse the icons getWeatherIcon gives sleetRange,
            // snowRange and successRange.
            return when (type) {
                PrecipitationType.NONE -> 2131230994
                PrecipitationType.RAIN -> when {
                    precipitationChance <= 2.5f -> 2131230999
                    precipitationChance <= 7.6f -> 2131231000
                    else -> 2131230998
                }
                PrecipitationType.RAIN_AND_SNOW -> 2131231001
                PrecipitationType.SNOW -> 2131231002
                PrecipitationType.RAIN_AND_THUNDER -> 2131231003
            }
        }

        /**
         * Chooses between two string resources according to the device's 24-hour setting.
         */
        fun getTimeFormat(context: Context) = if (android.text.format.DateFormat.is24HourFormat(context)) {
            2131886817
        } else {
            2131886816
        }

        fun getPrecipitationType(condition: WeatherCondition): PrecipitationType {
            // Uses the same first-match order as getWeatherIcon but with coarser results. Drizzle
            // and rain codes fall into clientErrorRange as RAIN, 511 is SNOW and 611 to 622 are
            // RAIN_AND_SNOW. Atmosphere and cloud codes, squalls included, have NONE. Unhandled
            // codes throw.
            return when (condition.id) {
                in successRange -> PrecipitationType.RAIN_AND_THUNDER
                in redirectRange -> PrecipitationType.RAIN
                511 -> PrecipitationType.SNOW
                in clientErrorRange -> PrecipitationType.RAIN
                in sleetRange -> PrecipitationType.RAIN_AND_SNOW
                in snowRange -> PrecipitationType.SNOW
                in atmosphereRange -> PrecipitationType.NONE
                800 -> PrecipitationType.NONE
                in cloudRange -> PrecipitationType.NONE
                else -> throw SwitchCaseException(
                    "Unhandled weather " + condition.id + " with icon " + condition.icon
                )
            }
        }

        fun getPrecipitationTypeForTemperature(temperature: Float): PrecipitationType {
            // Example: 3 gives RAIN, 0 gives RAIN_AND_SNOW and -1 gives SNOW. The band from about
            // -0.2 up to 2.4 inclusive counts as sleet.
            return when {
                temperature > 2.4f -> PrecipitationType.RAIN // Rain
                temperature < -0.19999999f -> PrecipitationType.SNOW // Snow
                else -> PrecipitationType.RAIN_AND_SNOW // Sleet
            }
        }
    }
}
