/*
 * Keeps the launcher's current weather and pushes it to the at-a-glance view. At startup it loads
 * a cached forecast file on the IO dispatcher, then registers for clock ticks and preference
 * changes. Each tick runs scheduleRefresh, which recomputes the shown conditions and starts
 * fetchWeather once nextUpdateTime has passed or a user refresh finds the data stale.
 * cachedResponse, nextUpdateTime and refreshJob are shared by these paths; within this file only
 * setCachedWeather writes nextUpdateTime, and clearCache empties the cache and then fetches again.
 */
package app.launcher

import weather.CachedWeather
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import androidx.core.content.edit
import app.launcher.Choice.ENTER_LOCATION
import app.launcher.ActionRow.ItemHost
import dralalio.launcher.backend.model.common.WeatherResponse
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.LocationUtil
import com.google.android.gms.location.LocationServices
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherProvider(
    private val view: AtAGlanceController,
    core: LauncherComponent,
) : ClockSettings.ClockListener, SharedPreferences.OnSharedPreferenceChangeListener, ShortcutResolver {
  /**
   * Exposed publicly, while the context and navigator taken from it stay private.
   */
  val core: LauncherComponent = core
  private val context = core.context
  private val settings = core.navigator

  var changeListener: WeatherChangeListener? = null
  var cachedResponse: CachedWeather? = null
      private set
  /**
   * Coordinates used by the last weather calculation; a location preference change equal to this
   * value skips clearing the cache.
   */
  private var cachedLocation: Coordinates? = null
  private var currentWeather: CurrentConditions? = null
  /**
   * Keeps fetches to one at a time: fetchWeather cancels the old job before launching, and
   * scheduleRefresh does not fetch while it is active.
   */
  private var refreshJob: Job? = null
  /**
   * Starting at 0 makes the first scheduleRefresh fetch unless a loaded cache has already set a
   * later time.
   */
  internal var nextUpdateTime = 0L
  private var locationIndex = 0

  init {
    core.launch {
      if (!FeatureFlags.isCacheDisabled) {
        // When caching is disabled nothing is loaded, so nextUpdateTime stays 0 and the refresh at
        // the end of this block forces a fetch.
        withContext(Dispatchers.IO) { loadCachedWeather() }?.let(::setCachedWeather)
      }
      // Listeners are registered only after the cache load, so their first callbacks already see
      // the loaded forecast.
      core.controller.addListener(this@WeatherProvider)
      core.preferences.registerOnSharedPreferenceChangeListener(this@WeatherProvider)
      requestLocation()
      scheduleRefresh(System.currentTimeMillis())
    }
  }

  override fun onTimeChanged(newTime: Long) {
    scheduleRefresh(newTime)
  }

  override fun matches(choice: Choice): Boolean {
    // Only ENTER_LOCATION is handled; any other choice throws IllegalArgumentException.
    require(choice == ENTER_LOCATION)
    return core.navigator.hasLocationDialogShown()
  }

  override fun resolve(choice: Choice, host: ItemHost): ActionRow {
    require(choice == ENTER_LOCATION)
    return ActionRow(
        host = host,
        titleRes = R.string.wx_location,
        iconRes = R.drawable.ic_wx_location,
        onClick = WeatherClickAction,
    )
  }

  override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
    when (key) {
      "dralalio.launcher.key.USE_METRIC_UNITS" -> {
        // Without a cached forecast there is nothing to convert to the new units.
        val weather = cachedResponse ?: return
        weather.setApparent(settings.isMetricUnits)
        setCurrentWeather(weather.currentConditions(System.currentTimeMillis()))
      }
      "dralalio.launcher.key.WEATHER_LOCATION_LONG" -> {
        val newLocation = settings.savedLocation
        // An unchanged location keeps the current cache instead of deleting it and fetching again.
        if (newLocation == cachedLocation) return
        clearCache()
        requestLocation()
      }
      "dralalio.launcher.key.WEATHER_LANGUAGE" -> clearCache()
    }
  }

  private fun requestLocation() {
    core.analytics.refresh(ENTER_LOCATION, this)
  }

  suspend fun requestCurrentLocationSilently(context: Context, highAccuracy: Boolean): Location? {
    // Must start on the main thread; only the enabled, permission and Play services checks run on
    // IO.
    LauncherShortcuts.assertOnMainThread()
    val client = withContext(Dispatchers.IO) {
      when {
        !LocationUtil.isLocationEnabled(context) -> null
        !core.permissionManager.hasLocationPermission() -> null
        !LauncherShortcuts.isGooglePlayServicesAvailable(context) -> null
        else -> LocationServices.getFusedLocationProviderClient(context)
      }
    } ?: return null
    // The last known location is preferred; a fresh fix is requested only when none exists and
    // power save mode is off.
    val location = LocationUtil.getLastKnownLocation(client)
    if (location != null) return location
    if (LauncherShortcuts.isPowerSaveMode(context)) return null
    val request = LocationUtil.createLocationRequest(highAccuracy)
    return LocationUtil.getCurrentLocation(client, request)
  }

  private fun fetchWeather() {
    // Offline, nothing is fetched and nextUpdateTime is unchanged, so the next tick tries again.
    if (!core.connectivity.isConnected()) return
    val location = settings.savedLocation
    if (location == null) {
      requestLocation()
      return
    }
    refreshJob?.cancel()
    refreshJob = core.launch(block = ConnectToServerCoroutine(this, location))
  }

  internal suspend fun calculateNewWeather(currentLocation: Coordinates): CachedWeather? {
    core.connectivity.awaitConnection()
    // A dynamic location is looked for only when the setting allows it; otherwise the given
    // coordinates are used.
    val candidate = if (!settings.isLocationDynamic) null
        else getDynamicLocationIfTravelled(currentLocation)

    // Held by reference; read back once the coroutine has finished
    val coords = AtomicReference<Coordinates?>(
        candidate?.let { Coordinates(it.latitude.toFloat(), it.longitude.toFloat()) } ?: currentLocation)
    val lang = AtomicReference<String?>(settings.getLanguageOrDefault())
    val weather = withContext(Dispatchers.IO, CalculateNewWeatherCoroutine(this, coords, lang))

    // Read after the IO coroutine has finished, since that coroutine holds the same reference and
    // may have replaced the value.
    cachedLocation = coords.get()
    // The saved location is updated only after the weather for the new candidate has been
    // computed.
    if (candidate != null) settings.onLocationChanged(candidate)
    return weather
  }

  internal suspend fun getDynamicLocationIfTravelled(currentLocation: Coordinates): Location? {
    val now = System.currentTimeMillis()
    // A missing or future timestamp becomes 0, so elapsed equals now; that is above a day, so the
    // request uses low accuracy.
    val timestamp = settings.getLocationTimestamp().takeIf { it < now } ?: 0L
    val elapsed = now - timestamp
    // Less than 2 hours since the last dynamic location
    if (elapsed < 7_200_000L) return null

    // Less than a day since the last dynamic location
    val highPriority = elapsed < 86_400_000L
    val candidate = requestCurrentLocationSilently(context, highPriority)
    if (candidate == null) {
      // More than 14 days without a dynamic location
      if (elapsed > 1_209_600_000L && timestamp != 0L && !LauncherShortcuts.isPowerSaveMode(context)) {
        settings.clearLocation()
      }
      return null
    }
    // A fix older than the last recorded dynamic location is ignored.
    if (candidate.time < timestamp) return null

    val oldDistance = FloatArray(1)
    Location.distanceBetween(
        currentLocation.latitude.toDouble(),
        currentLocation.longitude.toDouble(),
        candidate.latitude,
        candidate.longitude,
        oldDistance,
    )
    // Under 50 km away, only the timestamp is renewed, which delays the next location check by two
    // hours; at 50 km or more the candidate replaces the location.
    return if (oldDistance[0] < 50_000) {
      core.preferences.edit { putLong("dralalio.launcher.key.WEATHER_LOCATION_TIMESTAMP", now) }
      null
    } else candidate
  }

  private fun clearCache() {
    setCachedWeather(null)
    core.launch {
      // The file is deleted before fetching so a later loadCachedWeather cannot bring back the old
      // forecast.
      withContext(Dispatchers.IO) { File(context.cacheDir, "weather2").delete() }
      fetchWeather()
    }
  }

  fun onRefreshTick(time: Long) {
    scheduleRefresh(time, isUserRefresh = true)
  }

  private fun scheduleRefresh(time: Long, isUserRefresh: Boolean = false) {
    // Conditions are recomputed only once time has moved past the entry currently shown.
    currentWeather?.let { oldWeather ->
      if (time > oldWeather.time) setCurrentWeather(cachedResponse?.currentConditions(time))
    }

    // A user refresh forces an update once the data is older than 30 minutes
    val force = time >= nextUpdateTime || (
        isUserRefresh && cachedResponse?.let { time > it.timestamp + 1_800_000L } == true)
    // Example: with a forecast timestamp T and nextUpdateTime T+60 min, a user refresh at T+31 min
    // still forces a fetch.
    if (force && refreshJob?.isActive != true) {
      fetchWeather()
    }
  }

  fun setCachedWeather(weather: CachedWeather?) {
    cachedResponse = weather
    val now = System.currentTimeMillis()
    // Next update after 30 minutes for mixed precipitation, otherwise after an hour
    nextUpdateTime = weather?.let { it.timestamp + if (it.isMixedPrecipitation()) 1_800_000 else 3_600_000 } ?: now
    setCurrentWeather(weather?.currentConditions(now))
    changeListener?.onWeatherChanged()
  }

  private fun debugWeather() = settings.getWeatherConditions()[locationIndex]

  internal fun parseWeather(json: String, timestamp: Long): CachedWeather? {
    try {
      // Any decode failure is logged and yields null rather than throwing.
      val response = core.json.decodeFromString(WeatherResponse.serializer(), json)
      return CachedWeather(response.forecast, timestamp, settings.isMetricUnits)
    } catch (e: Exception) {
      e.logError()
    }
    return null
  }

  private fun loadCachedWeather(): CachedWeather? {
    val f = File(context.cacheDir, "weather2")
    if (f.exists()) {
      // The file's modification time also serves as the forecast timestamp given to parseWeather.
      val lastModified = f.lastModified()
      // The cache is dropped after 12 hours
      if (System.currentTimeMillis() > lastModified + 43_200_000L) {
        f.delete()
        return null
      }
      try {
        val json = f.bufferedReader().use { it.readText() }
        return parseWeather(json, lastModified)
      } catch (e: Exception) {
        ErrorReporter.reportException(e)
      }
    }
    return null
  }

  internal fun writeCache(json: String) {
    try {
      // Rewrites the whole file; failures are reported instead of thrown.
      File(context.cacheDir, "weather2").bufferedWriter().use { it.write(json) }
    } catch (e: Exception) {
      ErrorReporter.reportException(e)
    }
  }

  private fun setCurrentWeather(w: CurrentConditions?) {
    currentWeather = w
    // The view is told to refresh on every call, even when the conditions are unchanged.
    view.notifyListeners()
  }

  fun getDisplayedWeather(): CurrentConditions? {
    // With the debug flag set, the entry picked by locationIndex is shown instead of the real
    // conditions.
    return if (FeatureFlags.isDebugWeatherEnabled) debugWeather() else currentWeather
  }

  fun notifyDataChanged() {
    // Moves to the next debug weather entry and redraws.
    locationIndex++
    view.notifyListeners()
  }

  fun destroy() {
    // Cancels any running fetch and removes both listeners that init registered.
    refreshJob?.cancel()
    requestLocation()
    core.controller.removeListener(this)
    core.preferences.unregisterOnSharedPreferenceChangeListener(this)
  }

  interface WeatherChangeListener {
    fun onWeatherChanged()
  }

  companion object {
    val languages = arrayOf(
        "af", "al", "ar", "az", "bg", "ca", "cz", "da", "de", "el", "en", "es", "eu", "fa", "fi",
        "fr", "gl", "he", "hi", "hr", "hu", "id", "it", "ja", "kr", "la", "lt", "mk", "no", "nl",
        "pl", "pt", "pt_br", "ro", "ru", "se", "sk", "sl", "sp", "sr", "sv", "th", "tr", "ua", "uk",
        "vi", "zh_cn", "zh_tw", "zu")
  }
}
