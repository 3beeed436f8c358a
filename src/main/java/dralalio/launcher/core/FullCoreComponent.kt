package dralalio.launcher.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import app.launcher.FeedManager
import app.launcher.OnboardingFlags
import app.launcher.ThemingManager
import app.launcher.UpdateChecker
import app.launcher.WorkspaceModel

import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.text.FontManager

open class FullCoreComponent(args: LauncherComponent.Config) : CoreComponent(args) {
    var notificationController: NotificationManager = NotificationManager(this)
        private set
    val purchaseManager: PurchaseStateStore = PurchaseStateStore(this, args.source)
    val billingFlow: OnboardingFlags = OnboardingFlags(this, purchaseManager)
    val textEditor: FontManager = FontManager(this, context, preferences, purchaseManager, activityEventHub)
    val ratingPrompt: WorkspaceModel = WorkspaceModel(this, args.source)
    val shareModel: FeedManager = FeedManager(this, ratingPrompt, args.source)
    val lockScreen: LockScreenManager = LockScreenManager(this, purchaseManager)
    val wallpaperManager: ThemingManager = ThemingManager.create(this)
    val updateChecker: UpdateChecker = UpdateChecker(this)

    /**
     * Init blocks run in source order with property initializers, so this must stay below
     * updateChecker. httpClient is still null here and in every constructor above.
     */
    init {
        preferenceStore.launcherPrompt = updateChecker
    }

    /**
     * The one HTTP client of the launcher's server calls. The system properties
     * `dralalio.launcher.weather.server` and `dralalio.launcher.icons.server` (such as `http://127.0.0.1:8080`) point
     * the weather calls and the custom-icon upload at another server.
     */
    val httpClient = okhttp3.OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        // Only an exact host matches, so subdomains and all other hosts go out unchanged.
        val setting = mapOf("weather-api.example" to "weather", "icons.example" to "icons")[request.url.host]
        // The property is read on every request. A missing or unparsable value gives null, so the
        // request keeps its URL.
        val server = setting?.let { System.getProperty("dralalio.launcher.$it.server") }?.toHttpUrlOrNull()
        chain.proceed(if (server == null) request
            else request.newBuilder().url(request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()).build())
    }.build()

    /** Resolves what keeps a purchase from being verified (the store's sign-in, the connection). */
    fun purchaseResolver() = purchaseManager

    fun purchaseStateStore() = purchaseManager

    val purchaseModel get() = purchaseManager

    /** What the device offers: the lock screen action. */
    val systemFeatures get() = lockScreen

    fun getAppConfig() = saveManager

    fun getWorkspaceModel() = ratingPrompt

    fun getSettings() = preferences
}
