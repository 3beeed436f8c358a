package dralalio.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowPackageManager
import java.io.File
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The host's part of the start and the tests: launchable apps installed in the shadow package manager and LauncherApps. */
object HostApps {
    /**
     * Without a package name, the label gives one: "Maps" installs as com.example.maps.
     */
    fun install(label: String, packageName: String = "com.example." + label.lowercase()): LauncherActivityInfo {
        val context: Context = RuntimeEnvironment.getApplication()
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            flags = ApplicationInfo.FLAG_INSTALLED
            enabled = true
        }
        val activity = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.MainActivity"
            nonLocalizedLabel = label
            applicationInfo = application
            enabled = true
            exported = true
        }
        // The package manager learns the package and its activity. LauncherApps's shadow keeps its
        // own list, so the activity is added there too, for the current user.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = application
            activities = arrayOf(activity)
        })
        return launcherActivity(activity).also { shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), it) }
    }

    private fun launcherActivity(activity: ActivityInfo): LauncherActivityInfo {
        // This constructor is hidden, so it is called by reflection around an internal record of
        // the activity and the current user.
        val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
        return ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()), ClassParameter.from(LauncherActivityInfoInternal::class.java, internal))
    }

    /** Names of the drawables that the icon packs' resources have given. */
    val packDrawables = mutableListOf<String>()

    /** The icon-pack app [label] that build/prepare.py made from src/test/packs/[name]: its THEMES activity and its resources. */
    fun installIconPack(label: String, name: String = label.lowercase()): LauncherActivityInfo {
        // Cleared on each pack install, so packDrawables lists only what the latest pack gave.
        packDrawables.clear()
        val app = install(label, "com.example.$name")
        // Icon-pack apps are found by the activities that answer this action.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent("org.adw.launcher.THEMES"), ResolveInfo().apply { activityInfo = app.activityInfo })
        // The path is relative to the test's working directory.
        val assets = AssetManager().apply { addAssetPath(File("../../target/packs/$name.apk").absolutePath) }
        // These are the package's resources as the shadow package manager hands them out. Each
        // drawable loaded through them is recorded by its entry name.
        ShadowPackageManager.resources[app.componentName.packageName] = object : Resources(assets, null, null) {
            override fun getDrawable(id: Int, theme: Theme?) = super.getDrawable(id, theme).also { packDrawables += getResourceEntryName(id) }
        }
        return app
    }

    /** The installed app [app]'s create-shortcut activity [label] (ACTION_CREATE_SHORTCUT). */
    fun installShortcutConfig(app: LauncherActivityInfo, label: String) {
        // A copy of the app's activity, so the package and application stay the app's.
        val activity = ActivityInfo(app.activityInfo).apply { name = "$packageName.CreateShortcut"; nonLocalizedLabel = label }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LauncherApps::class.java)).addShortcutConfigActivity(Process.myUserHandle(), launcherActivity(activity))
    }
}

/**
 * Android 15 trims a label's characters that the font cannot draw; Robolectric's Paint draws none,
 * so every label would fall back to the package name. The label is taken as the activity gives it.
 */
@Implements(LauncherActivityInfo::class)
class ShadowLauncherActivityInfo {
    @RealObject
    private lateinit var info: LauncherActivityInfo

    @Implementation
    fun getLabel(): CharSequence = info.activityInfo.loadLabel(RuntimeEnvironment.getApplication().packageManager)
}

/** The system's side of binding a widget for a profile (Robolectric's shadow binds only without one): the bind goes as the shadow's does. */
@Implements(android.appwidget.AppWidgetManager::class)
class ShadowHostAppWidgetManager : org.robolectric.shadows.ShadowAppWidgetManager() {
    @Implementation
    protected fun bindAppWidgetIdIfAllowed(id: Int, user: UserHandle, provider: ComponentName, options: Bundle?) = bindAppWidgetIdIfAllowed(id, provider, options)
}

/** A widget's view (Robolectric's shadow keeps its id to itself): the view holds the widget's id too, as its size updates read it. */
@Implements(android.appwidget.AppWidgetHostView::class)
class ShadowHostAppWidgetHostView : org.robolectric.shadows.ShadowAppWidgetHostView() {
    @RealObject private lateinit var view: android.appwidget.AppWidgetHostView

    @Implementation
    override fun setAppWidget(id: Int, info: android.appwidget.AppWidgetProviderInfo?) {
        super.setAppWidget(id, info)
        // The real view's getAppWidgetId reads this field, and the shadow's setAppWidget does not
        // set it.
        ReflectionHelpers.setField(view, "mAppWidgetId", id)
    }
}

/** The system's side of a widget host: a new id for each widget (Robolectric's shadow hands out one id), the ids that the launcher deleted, and the configure request, which starts the provider's configure activity for the widget. */
@Implements(android.appwidget.AppWidgetHost::class)
class ShadowHostAppWidgetHost : org.robolectric.shadows.ShadowAppWidgetHost() {
    /**
     * Both live for the whole test process, and nothing here clears them. Ids keep rising across
     * tests, and deleted keeps earlier tests' ids.
     */
    companion object { private var lastId = 0; val deleted = mutableSetOf<Int>() }

    @Implementation
    override fun allocateAppWidgetId() = ++lastId

    @Implementation
    protected fun deleteAppWidgetId(id: Int) { deleted += id }

    @Implementation
    protected fun startAppWidgetConfigureActivityForResult(activity: android.app.Activity, id: Int, flags: Int, requestCode: Int, options: Bundle?) {
        // The id must be bound to a provider. For an unbound id, getAppWidgetInfo gives null and
        // this throws.
        val configure = android.appwidget.AppWidgetManager.getInstance(activity).getAppWidgetInfo(id).configure
        activity.startActivityForResult(Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
            .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(flags), requestCode, options)
    }
}

/**
 * The system's side of LauncherApps.startAppDetailsActivity, startShortcut, getShortcutConfigActivityIntent and
 * getShortcutIconDrawable (Robolectric has none): the settings page of the app, the shortcut's intent, the app's
 * create-shortcut activity, the shortcut's icon; and the query for pinned shortcuts, which
 * Robolectric refuses (each of its shortcuts counts as dynamic unless pinned).
 */
@Implements(LauncherApps::class)
class ShadowHostLauncherApps : ShadowLauncherApps() {
    @Implementation
    override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<android.content.pm.ShortcutInfo>? {
        // ShortcutQuery has no getter for its flags, so the field is read.
        val flags = ReflectionHelpers.getField<Int>(query, "mQueryFlags")
        // The query is widened to dynamic, which Robolectric's shadow answers, and the result is
        // filtered back by the flags asked for. A pinned shortcut needs FLAG_MATCH_PINNED; any
        // other needs FLAG_MATCH_DYNAMIC. The caller's query keeps the widened flags.
        return super.getShortcuts(query.setQueryFlags(flags or LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC), user)?.filter {
            if (it.isPinned) flags and LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED != 0 else flags and LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC != 0
        }
    }

    @Implementation
    override fun getShortcutConfigActivityIntent(info: LauncherActivityInfo): android.content.IntentSender =
        android.app.PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(info.componentName),
            android.app.PendingIntent.FLAG_IMMUTABLE).intentSender

    @Implementation
    fun getShortcutIconDrawable(shortcut: android.content.pm.ShortcutInfo, density: Int): android.graphics.drawable.Drawable? =
        shortcut.icon?.loadDrawable(RuntimeEnvironment.getApplication())

    @Implementation
    override fun startShortcut(packageName: String, id: String, bounds: Rect?, opts: Bundle?, user: UserHandle) {
        val query = LauncherApps.ShortcutQuery().setPackage(packageName).setShortcutIds(listOf(id)).setQueryFlags(11) // dynamic, pinned, manifest
        // Exactly one shortcut must match and it must carry an intent, or this throws. NEW_TASK is
        // needed because the start comes from the application context, which has no task.
        RuntimeEnvironment.getApplication().startActivity(getShortcuts(query, user)!!.single().intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
        RuntimeEnvironment.getApplication().startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", component.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Robolectric's Paint has no native text measurement, so a PrecomputedText never matches its TextView's
 * paint (Paint.equalsForTextMeasurement). The text, laid out by the view's own parameters, is taken as usable.
 */
@Implements(android.text.PrecomputedText.Params::class)
class ShadowPrecomputedTextParams {
    @Implementation
    fun checkResultUsable(paint: android.text.TextPaint, textDir: android.text.TextDirectionHeuristic, strategy: Int, frequency: Int,
                          config: android.graphics.text.LineBreakConfig): Int = 2
}

/** The media session's side of its controller's transport controls (Robolectric's session has no binder): the commands it receives. */
@Implements(android.media.session.MediaController.TransportControls::class)
class ShadowTransportControls {
    /**
     * Each command is recorded by name in the order received; the Resetter empties the list
     * between tests.
     */
    @Implementation fun play() { received += "play" }
    @Implementation fun pause() { received += "pause" }
    @Implementation fun skipToNext() { received += "next" }
    @Implementation fun skipToPrevious() { received += "previous" }

    companion object {
        val received = mutableListOf<String>()
        @JvmStatic @org.robolectric.annotation.Resetter fun reset() = received.clear()
    }
}

/** The notification manager's side of a listener's snooze (Robolectric has none): the keys snoozed, with their durations. */
@Implements(android.service.notification.NotificationListenerService::class)
class ShadowSnoozingListener : org.robolectric.shadows.ShadowNotificationListenerService() {
    @Implementation
    fun snoozeNotification(key: String, durationMs: Long) { snoozed[key] = durationMs }

    companion object {
        val snoozed = mutableMapOf<String, Long>()
        @JvmStatic @org.robolectric.annotation.Resetter fun clear() = snoozed.clear()
    }
}

/** Google Play services, the device's side (Robolectric has none): there when their package is installed ([installPlayServices]). */
@Implements(com.google.android.gms.common.GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int =
        if (runCatching { context.packageManager.getPackageInfo(PLAY_SERVICES, 0) }.isSuccess) 0 else 1

    companion object {
        const val PLAY_SERVICES = "com.google.android.gms"

        /**
         * Just enough of a package for getPackageInfo to find it.
         */
        fun installPlayServices() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = PLAY_SERVICES; applicationInfo = ApplicationInfo().apply { packageName = PLAY_SERVICES } })
    }
}

/**
 * The fused location provider of Play services, the device's side: the system's latest fix (LocationManager's),
 * behind the location permission as on a device; the location settings are met while location is on.
 */
@Implements(com.google.android.gms.location.FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {
    private fun latestFix(): android.location.Location? {
        val context = RuntimeEnvironment.getApplication()
        // Every call below goes through here, so each one throws without the fine location
        // permission, the availability query included.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Client must have ACCESS_FINE_LOCATION permission")
        }
        val manager = context.getSystemService(android.location.LocationManager::class.java)
        // The newest fix among the enabled providers; null when none has one.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    @Implementation
    fun getLastLocation(): com.google.android.gms.tasks.Task<android.location.Location?> = com.google.android.gms.tasks.Tasks.forResult(latestFix())

    @Implementation
    fun getLocationAvailability(): com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationAvailability> {
        val status = if (latestFix() != null) 0 else 1000 // below 1000 reads as available
        // The constructor is reached by reflection. Each parameter type given must match the
        // declared one, or no constructor is found.
        return com.google.android.gms.tasks.Tasks.forResult(ReflectionHelpers.callConstructor(com.google.android.gms.location.LocationAvailability::class.java,
            ClassParameter.from(Int::class.java, status), ClassParameter.from(Int::class.java, 1), ClassParameter.from(Int::class.java, 1),
            ClassParameter.from(Long::class.java, 0L), ClassParameter.from(Array<com.google.android.gms.location.zzaj>::class.java, emptyArray<com.google.android.gms.location.zzaj>())))
    }

    @Implementation
    fun requestLocationUpdates(request: com.google.android.gms.location.LocationRequest, callback: com.google.android.gms.location.LocationCallback,
                               looper: android.os.Looper): com.google.android.gms.tasks.Task<Void?> {
        // The single result is posted to the given looper, so the callback runs only when that
        // looper does. With no fix there is no callback, and there are never later updates.
        latestFix()?.let { fix -> android.os.Handler(looper).post { callback.onLocationResult(com.google.android.gms.location.LocationResult.create(listOf(fix))) } }
        return com.google.android.gms.tasks.Tasks.forResult(null)
    }
}

/**
 * Location settings count as met only while the location manager reports location on; otherwise
 * the task fails with an ApiException carrying that status.
 */
@Implements(com.google.android.gms.location.SettingsClient::class)
class ShadowLocationSettingsClient {
    @Implementation
    fun checkLocationSettings(request: com.google.android.gms.location.LocationSettingsRequest): com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> =
        if (RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager::class.java).isLocationEnabled) {
            com.google.android.gms.tasks.Tasks.forResult(com.google.android.gms.location.LocationSettingsResponse())
        } else {
            com.google.android.gms.tasks.Tasks.forException(com.google.android.gms.common.api.ApiException(com.google.android.gms.common.api.Status(8502)))
        }
}

/**
 * The system's geocoding service (Robolectric's answers no name): the [places] that a test names, found by
 * their locality or address line, and the nearest of them within 50 km of a position.
 */
@Implements(android.location.Geocoder::class)
class ShadowHostGeocoder {
    @Implementation
    fun getFromLocationName(name: String, max: Int, lowerLeftLatitude: Double, lowerLeftLongitude: Double, upperRightLatitude: Double,
                            upperRightLongitude: Double, listener: android.location.Geocoder.GeocodeListener) =
        listener.onGeocode(places.filter { place -> listOfNotNull(place.locality, place.getAddressLine(0)).any { it.contains(name.trim(), true) } }.take(max))

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int, listener: android.location.Geocoder.GeocodeListener) {
        fun distance(place: android.location.Address) = FloatArray(1).also {
            android.location.Location.distanceBetween(latitude, longitude, place.latitude, place.longitude, it) }[0]
        // Only places under 50 000 m count, nearest first. Places at 10 km and 40 km both come
        // back in that order; one at 60 km does not.
        listener.onGeocode(places.filter { distance(it) < 50_000 }.sortedBy(::distance).take(max))
    }

    companion object {
        val places = mutableListOf<android.location.Address>()

        @JvmStatic @Implementation fun isPresent() = true
        @JvmStatic @org.robolectric.annotation.Resetter fun reset() = places.clear()
    }
}

/** The system's document picker's side: the files under the cache's documents folder, with their name and size (their streams: [open]). */
class HostDocuments : android.content.ContentProvider() {
    private fun file(uri: Uri) = java.io.File(context!!.cacheDir, "documents/" + uri.lastPathSegment)
    companion object {
        /** The document [name]'s uri, its stream given as the provider would (Robolectric's ParcelFileDescriptor cannot close a file on JDK 17). */
        fun open(name: String): Uri = Uri.parse("content://host.documents/$name").also { uri ->
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { java.io.FileInputStream(java.io.File(RuntimeEnvironment.getApplication().cacheDir, "documents/$name")) }
        }
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The Play Store's in-app review, the device's side (no Play Store here): Play review's own FakeReviewManager answers for it. */
@Implements(com.google.android.play.core.review.ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    companion object {
        @JvmStatic @Implementation
        fun create(context: Context): com.google.android.play.core.review.ReviewManager = com.google.android.play.core.review.testing.FakeReviewManager(context)
    }
}

/** The system's media store (Robolectric has none): the images inserted, each with its values and the bytes written to it. */
class HostMediaStore : android.content.ContentProvider() {
    class Image(val values: android.content.ContentValues, val bytes: java.io.ByteArrayOutputStream = java.io.ByteArrayOutputStream())
    companion object {
        val images = mutableListOf<Image>()
        /**
         * install empties the list, so each test sees only its own inserts.
         */
        fun install() = org.robolectric.Robolectric.setupContentProvider(HostMediaStore::class.java, android.provider.MediaStore.AUTHORITY).also { images.clear() }
    }
    override fun onCreate() = true
    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri {
        // The values are copied, so later changes by the caller don't reach the record.
        val image = Image(android.content.ContentValues(values)).also { images += it }
        // Uris count from 1: the first insert gives .../1, and the bytes written to it land in
        // that image.
        return Uri.withAppendedPath(uri, images.size.toString()).also { shadowOf(context!!.contentResolver).registerOutputStream(it, image.bytes) }
    }
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) =
        images[uri.lastPathSegment!!.toInt() - 1].values.putAll(values!!).let { 1 }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): android.database.Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
