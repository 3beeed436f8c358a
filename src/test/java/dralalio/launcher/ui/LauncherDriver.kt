package dralalio.launcher.ui

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.content.pm.LauncherApps
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.HostApps
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.settings.SettingsActivity
import java.time.Duration
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationListenerService

// HomeActivity as the start brings it up: a first start, its welcome sheet's Continue, then the home list.
abstract class LauncherDriver {
    /**
     * Every activity the application creates during a test, whether or not it is later destroyed;
     * the callback registered before each test fills it.
     */
    private val created = mutableListOf<android.app.Activity>()

    /** AppCompat keeps every live activity in a static list that a theme change recreates: each test's activities end with it. */
    @org.junit.Before
    fun trackActivities() = context.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: android.app.Activity, state: android.os.Bundle?) { created += activity }
        override fun onActivityStarted(activity: android.app.Activity) = Unit
        override fun onActivityResumed(activity: android.app.Activity) = Unit
        override fun onActivityPaused(activity: android.app.Activity) = Unit
        override fun onActivityStopped(activity: android.app.Activity) = Unit
        override fun onActivitySaveInstanceState(activity: android.app.Activity, state: android.os.Bundle) = Unit
        override fun onActivityDestroyed(activity: android.app.Activity) = Unit
    })

    /**
     * Activities already destroyed are skipped, so none gets onDestroy twice.
     */
    @After
    fun endActivities() = created.filterNot { it.isDestroyed }.forEach {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it)
    }

    /**
     * The listener that the last call to listener() connected; it stays null when a test binds
     * none.
     */
    private var bound: NotificationListener? = null

    @After
    fun unbind() { bound?.onListenerDisconnected() }

    /** Runs [block] while the remote config's console holds [values]; the console is emptied and fetched after. */
    protected fun withRemoteConfig(values: Map<String, String>, block: () -> Unit) {
        // finally empties the console even when block throws. fetchAndActivate then makes the
        // empty values the active ones too, so the next test starts from defaults.
        val remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
        remoteConfig.publish(values)
        try {
            block()
        } finally {
            remoteConfig.publish(emptyMap())
            remoteConfig.fetchAndActivate()
        }
    }

    /** The springs' frame handler is kept per thread and holds the Choreographer of the test that made it: each test starts without one. */
    @After
    fun dropSpringHandler() = (Class.forName("androidx.dynamicanimation.animation.AnimationHandler")
        .getField("sAnimatorHandler").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()

    /** The system binds the notification listener once its access is granted ([dots]: the setting). */
    protected fun listener(activity: HomeActivity, dots: Boolean = true): NotificationListener {
        // The access is this component's flattened name in the secure setting, the form in which
        // the system keeps granted listeners.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", ComponentName(context, NotificationListener::class.java).flattenToString())
        LauncherApplication.getComponent(activity).preferences.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", dots).apply()
        // The system's bind is played by calling onListenerConnected by hand. idle then lets the
        // launcher settle on the connected listener.
        return Robolectric.buildService(NotificationListener::class.java).create().get().also { bound = it; it.onListenerConnected(); idle(activity) }
    }

    /** The system posts app [app]'s notification [id] to the listener, ranked with [importance]. */
    protected fun post(activity: HomeActivity, service: NotificationListener, app: String, id: Int, importance: Int = 3, smartActions: List<Notification.Action>? = null, build: Notification.Builder.() -> Unit): StatusBarNotification {
        // The notification is built from the app's own package context. Its channel "chat" is the
        // channel that the ranking below carries.
        val notification = Notification.Builder(context.createPackageContext(app, 0), "chat").setSmallIcon(android.R.drawable.ic_dialog_info).apply(build).build()
        // The key comes from user, package, id, tag and uid, so the same app and id post to the
        // same key.
        val sbn = StatusBarNotification(app, app, id, null, 10_000, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())
        val ranking = Ranking().apply {
            // importance goes both into the ranking and into its channel, so the two agree. The
            // smart actions are copied into an ArrayList.
            populate(sbn.key, 0, true, 0, 0, importance, null, null, NotificationChannel("chat", "Chat", importance), null, null, false, 0, false, 0, false, smartActions?.let { ArrayList(it) }, null, false, false, false, null, 0, false, 0, false)
        }
        // The notification joins the shadow's active list first, so a read of activeNotifications
        // during onNotificationPosted already finds it.
        Shadow.extract<ShadowNotificationListenerService>(service).addActiveNotification(sbn)
        service.onNotificationPosted(sbn, RankingMap(arrayOf(ranking)))
        idle(activity)
        return sbn
    }

    /** App [app] plays media: its session's controller (in [state], with [metadata]) in the system's list, and its media notification posted. */
    protected fun playMedia(activity: HomeActivity, service: NotificationListener, app: String, state: Int, metadata: android.media.MediaMetadata? = null) {
        val session = android.media.session.MediaSession(context, "player")
        val controller = android.media.session.MediaController(context, session.sessionToken)
        shadowOf(controller).setPackageName(app)
        shadowOf(controller).setPlaybackState(android.media.session.PlaybackState.Builder().setState(state, 0, 1f).build())
        metadata?.let { shadowOf(controller).setMetadata(it) }
        shadowOf(context.getSystemService(android.media.session.MediaSessionManager::class.java)).addController(controller)
        // The media style carries the session's token, which ties this notification to the
        // controller added above.
        post(activity, service, app, 7, 2) { setContentTitle("Song").setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)) }
    }

    /**
     * Runs the main thread's queue until the launcher's state has stood still for a while: its
     * loads run in the background and post their results to the main thread.
     */
    protected fun idle(activity: HomeActivity) {
        val component = LauncherApplication.getComponent(activity)
        var last: List<Any>? = null
        var stable = 0
        // There are at most 250 rounds of one simulated second plus 40 ms of real sleep, so about
        // 10 s of real time. If the state never settles, the function returns without failing.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val screen = component.modelManager.currentScreen
            // The snapshot is the page, its item count, the adapter's count and the rating
            // prompt's items. Five equal snapshots in a row count as settled.
            val now = listOf(screen.item, screen.items.size, component.modelManager.getAdapter().itemCount, component.ratingPrompt.getSortedItems().size)
            if (now == last) {
                if (++stable == 5) return
            } else {
                stable = 0
                last = now
            }
            // idleFor moves only the main looper's clock. The real sleep gives the background
            // loads time to post their results.
            Thread.sleep(40)
        }
    }

    protected fun firstStart(vararg labels: String): HomeActivity {
        // Apps are installed before the activity is built, so its first load sees them.
        // positive_button is the welcome sheet's Continue.
        labels.forEach { HostApps.install(it) }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(activity)
        activity.findViewById<View>(R.id.positive_button).performClick()
        idle(activity)
        return activity
    }

    /** Lays [view] out 1080 wide and [height] high (tall enough for a whole list by default). */
    protected fun <V : View> layOut(view: V, height: Int = 20000): V = view.apply {
        // EXACTLY on both axes gives the view exactly 1080 by height, whatever it asks for.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, height)
    }

    protected fun list(activity: HomeActivity): RecyclerView = layOut(activity.findViewById<RecyclerView>(R.id.recyclerView))

    /**
     * Hidden views and blank texts drop out. The walk is depth-first in child order, so a row's
     * texts come in view order.
     */
    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only the children the RecyclerView has attached count, each as one list of texts.
     */
    protected fun rows(activity: HomeActivity): List<List<String>> = list(activity).let { rv -> (0 until rv.childCount).map { texts(rv.getChildAt(it)) } }

    protected fun fab(activity: HomeActivity): View = activity.findViewById<ViewGroup>(R.id.container).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.first { it is com.google.android.material.floatingactionbutton.FloatingActionButton }
    }

    protected fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        // The touch goes through dispatch, unlike performClick, so the button's touch handling
        // sees a DOWN and an UP 50 ms apart at (5, 5).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /** A first start in which [favourites] are chosen: the home page shows. */
    protected fun home(favourites: List<String>, vararg labels: String): HomeActivity {
        val activity = firstStart(*labels)
        // On the favourites page a row shows the label and its lowercase, for example ["Camera",
        // "camera"].
        favourites.forEach { label -> row(activity, label, label.lowercase()).performClick() }
        tap(fab(activity))
        idle(activity)
        return activity
    }

    protected fun row(activity: HomeActivity, vararg texts: String): View {
        val rv = list(activity)
        // The texts must match exactly and in order; first throws when no attached row does.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it) == texts.toList() }
    }

    protected fun drag(activity: HomeActivity, vararg ys: Float) {
        val scrollbar = activity.findViewById<View>(R.id.scrollView)
        val x = scrollbar.width - 10f
        val t = SystemClock.uptimeMillis()
        // Events are 100 ms apart, the first a DOWN and the rest MOVEs, with an idle after each.
        // For ys 0f, 470f the times are t and t + 100, and the UP follows at t + 200.
        ys.forEachIndexed { i, y -> scrollbar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100L, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0)); idle(activity) }
        scrollbar.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.size * 100L, MotionEvent.ACTION_UP, x, ys.last(), 0))
        idle(activity)
    }

    protected fun screen(activity: HomeActivity) = LauncherApplication.getComponent(activity).modelManager.currentScreen.item

    protected val context get() = RuntimeEnvironment.getApplication()
    protected val launcherApps get() = shadowOf(context.getSystemService(LauncherApps::class.java))

    /** The scrollbar dragged from the top to the bottom: the app list opens on its last letter. */
    protected fun openAppList(activity: HomeActivity) = drag(activity, 0f, 470f)

    /** The visible text view under [view] that shows [text]. */
    protected fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view on screen that shows [text], or the clickable view that holds it. */
    protected fun click(activity: HomeActivity, text: String) {
        var view = find(activity.window.decorView, text) ?: error("No \"$text\" in ${texts(activity.window.decorView)}")
        // The click climbs to the nearest clickable ancestor; if there is none, the root takes it.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        idle(activity)
    }

    /** The launcher's process ends and starts again: the home activity comes back from what was stored. */
    protected fun restart(activity: HomeActivity): HomeActivity {
        val app = context as LauncherApplication
        activity.finish()
        // The same application object ends and is created again. What was stored survives, while
        // what onCreate builds is built anew.
        app.onTerminate()
        app.onCreate()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle(it) }
    }

    /** Search on home switched on (a setting that the next start reads): the field shows over the home list. */
    protected fun withSearchOnHome(activity: HomeActivity): HomeActivity {
        // commit rather than apply writes the value before the restart reads it.
        LauncherApplication.getComponent(activity).preferences.edit().putBoolean("dralalio.launcher.key.HOME_SEARCH", true).commit()
        return restart(activity)
    }

    /** [text] typed in the search field over the home list, then Enter. */
    protected fun type(activity: HomeActivity, text: String) {
        val field = activity.findViewById<android.widget.EditText>(R.id.search_field)
        field.requestFocus()
        field.setText(text)
        idle(activity)
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO)
        idle(activity)
    }

    /** Settings open from an app's menu ([app] on the screen); [tapIn] lays their lists out and taps a text. */
    protected fun openSettings(activity: HomeActivity, app: String = "Camera"): SettingsActivity {
        row(activity, app).performLongClick()
        idle(activity)
        click(activity, "Settings")
        // SettingsActivity is built from the intent the home activity started, as the system would
        // start it.
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { idle(activity) }
    }

    /** Settings, then its look section (theme, text colour, icons, font). */
    protected fun openLookSettings(activity: HomeActivity): SettingsActivity = openSettings(activity).also { tapIn(it, activity, "Look and feel") }

    /** Settings, Features, the at-a-glance features, then [feature]: its dialog or page. */
    protected fun openGlanceFeature(activity: HomeActivity, feature: Int): SettingsActivity = openSettings(activity).also {
        tapIn(it, activity, "Features")
        tapIn(it, activity, context.getString(R.string.features_at_a_glance_summary))
        tapIn(it, activity, context.getString(feature))
    }

    protected fun tapIn(settings: SettingsActivity, activity: HomeActivity, text: String) {
        val lists = settings.findViewById<android.view.ViewGroup>(R.id.container)
        (0 until lists.childCount).forEach { layOut(lists.getChildAt(it)) }
        var view: View = find(settings.window.decorView, text) ?: error("No \"$text\" in ${texts(settings.window.decorView)}")
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        idle(activity)
    }
}
