/*
 * Keeps the launcher's notification-dots setting and connects the notification listener service to
 * popups, app rows and settings rows. The dots flag is cached in a field and written to shared
 * preferences. A change to that key reloads the field, refreshes the three notification choices
 * through core.analytics and re-checks the listener; matches and resolve then decide whether each
 * choice's row is shown and what it looks like. Notification data is read on demand from the
 * listener instance's current store, so lookups give null or empty lists while no instance exists.
 * Store, group and session callbacks are forwarded to the registered listeners in the order they
 * were added.
 */
package dralalio.launcher.notification

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.view.View
import androidx.core.content.edit
import app.launcher.ActionRow
import app.launcher.AppRow
import app.launcher.AppItem
import app.launcher.Choice
import app.launcher.ErrorReporter
import app.launcher.FeatureFlags
import app.launcher.PackageUser
import app.launcher.ScrollbarCallback
import app.launcher.ShortcutResolver
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import app.launcher.logError
import app.launcher.withSettingsFragment
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.AppOptionsDialogs
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Construction registers this object with the activity event registry, the preferences and the
 * analytics, so core must already provide all three.
 */
class NotificationManager(private val core: CoreComponent) :
    ShortcutResolver,
    ScrollbarCallback,
    NotificationListener.NotificationCallback,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Joins the group and session callbacks so that one list can receive both onChanged and
     * onSessionChanged.
     */
    interface NotificationManagerListener : NotificationGroupStore.GroupListener, MediaSessionTracker.SessionCallback

    /** The popup's listener. */
    interface Listener : NotificationManagerListener

    private val prefs = core.preferences
    private val context = core.context
    /**
     * Events go out in the order listeners were added. A listener added twice gets each event
     * twice, and removeListener takes away only one of its entries.
     */
    private val listeners = ArrayList<NotificationManagerListener>()
    /**
     * Has to stay below prefs because property initializers run in declaration order, and
     * loadDotsEnabled reads prefs.
     */
    private var dotsEnabled = loadDotsEnabled()
    /**
     * Set by checkIfListenerIsBroken and onStoreUpdated, and read only through
     * isDotsWithoutListener.
     */
    private var listenerBroken = false

    /**
     * Only two choices are refreshed here; NOTIFICATION_LISTENER_BROKEN is first refreshed when
     * the dots preference changes or the store updates.
     */
    init {
        core.activityEventHub.registry.addListener(this)
        core.preferences.registerOnSharedPreferenceChangeListener(this)
        core.analytics.refresh(Choice.NOTIFICATION_ENABLE_DOTS, this)
        core.analytics.refresh(Choice.NOTIFICATION_NO_PERMISSION, this)
    }

    fun setDotsEnabled(c: FullCoreComponent, enabled: Boolean) {
        // The field is set before the preference write, so when onSharedPreferenceChanged reloads
        // it the value is already the same.
        dotsEnabled = enabled // already so for the setting's other listeners (the settings' switch syncs to it)
        prefs.edit { putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", enabled) }
        c.billingFlow.addFlag(16L)
    }

    fun loadDotsEnabled(): Boolean {
        // Dots are off when the key has never been written.
        return prefs.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false)
    }

    /**
     * Returns the row unchanged unless its entry is an AppItem whose app's selected notification
     * is high priority. An already-decorated row is unwrapped first, so decorating it again
     * replaces the wrapper instead of nesting a second one.
     */
    fun decorateRow(systemUi: LauncherComponent, row: AppRow): AppRow {
        var item = row
        val key = item.entry as? AppItem ?: return item
        // Null when there is no listener instance, no store, no group for this app or no selected
        // item; in each case the row stays plain.
        val entry = getEntryFor(key.getContainer())

        // Unwrap rows that are already decorated
        if (item is NotificationActionItem) {
            item = item.getRow()
        }

        return when {
            entry != null && entry.isHighPriority() -> {
                when (item) {
                    is app.launcher.ItemView -> NotificationActionItem(systemUi, item, entry)
                    else -> NotificationActionItem(systemUi, item, entry)
                }
            }
            else -> item
        }
    }

    /**
     * Two paths. With two or more notifications they are filtered by priority and grouping and
     * passed to an IO lambda. With exactly one, it must have priority and be ungrouped. With none,
     * or with no tracker, the list is empty.
     */
    suspend fun getExpandedNotificationHsiList(
        systemUi: LauncherComponent,
        key: PackageUser
    ): List<NotificationItem2> {
        val tracker = findTracker(key) ?: return emptyList()
        val notifications = tracker.items
        val count = notifications.size

        // The choice to bundle is made once at the start of each run of equal groups and kept for
        // the whole run. For example, with groups [A, A, B], all with priority and all grouped:
        // index 0 sees that the next item is A and sets nextIsBundle to true, so items 0 and 1 are
        // dropped. Index 2 starts a new run with no next item and is kept.
        if (count >= 2) {
            // Keep notifications with priority; a grouped one is skipped while the next
            // notification belongs to the same group
            val activity = AtomicReference<List<NotificationItem>?>(ArrayList())
            // A null previousGroup also forces the check again, so several null-group items in a
            // row are checked one at a time. A null next group never counts as the same group.
            var previousGroup: String? = null
            var nextIsBundle = false
            for (index in 0 until count) {
                val notification = notifications[index]
                val group = notification.group
                if (previousGroup == null || previousGroup != group) {
                    val nextIndex = index + 1
                    nextIsBundle = count > nextIndex &&
                            notifications[nextIndex].group?.let { it == group } ?: false
                    previousGroup = group
                }
                if (notification.hasPriority() &&
                    (!nextIsBundle || !notification.isGrouped())) {
                    (activity.get() as MutableList).add(notification)
                }
            }
            // True only when exactly one item survives. An empty filtered list is still handed to
            // the lambda.
            val isSingle = activity.get()!!.size == 1
            // The filtered list reaches the IO lambda through the AtomicReference.
            return withContext(Dispatchers.IO, ExpandedHsiListLambda(activity, systemUi, isSingle))
        }
        // Reached only when count is 0 or 1.
        if (notifications.isEmpty()) {
            return emptyList()
        }
        val item = AtomicReference<NotificationItem?>(notifications.first())
        // Unlike the multi-item path, a grouped single notification is always dropped, even though
        // it has no follower.
        if (!item.get()!!.hasPriority() || item.get()!!.isGrouped()) {
            return emptyList()
        }
        // A null section from the IO lambda gives an empty result, not a row.
        val section = withContext(Dispatchers.IO, ExpandedContentLambda(item)) ?: return emptyList()
        return listOf(NotificationItem2(systemUi, item.get()!!, section, 0, false, true))
    }

    /** The popup's names: its rows of an app's notifications, the tracker of the app, a notification as it stands now. */
    suspend fun fetchNotifications(systemUi: LauncherComponent, key: PackageUser) = getExpandedNotificationHsiList(systemUi, key)
    fun getActiveTracker(key: PackageUser) = findTracker(key)
    fun findMatchingEntry(item: NotificationItem) = findMatchingItem(item)
    /**
     * Goes straight to onRemoved, which launches a coroutine instead of working inline.
     */
    fun handleNotificationRemoved(key: PackageUser) = onRemoved(key)

    fun findMatchingItem(item: NotificationItem): NotificationItem? {
        // Null when the app has no tracker or when none of its items isSameAs the given one.
        return findTracker(item.packageUser)?.items?.firstOrNull { item.isSameAs(it) }
    }

    fun addListener(listener: NotificationManagerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NotificationManagerListener) {
        listeners.remove(listener)
    }

    fun createListenerHandle(): NotificationDebugInfo? {
        // Null while the listener service has no instance.
        return NotificationListener.getInstance()?.let { service -> NotificationDebugInfo(core.context, service) }
    }

    private fun createDialogFactory(): NotificationDialogFactory {
        // A new factory is made on every call, so this class keeps no dialog state between calls.
        return NotificationDialogFactory(this, core)
    }

    fun isListenerAvailable(): Boolean {
        // An enabled but not yet connected listener counts as available, and so does a running
        // instance when settings report it disabled.
        return NotificationListener.getInstance() != null || isListenerEnabled()
    }

    fun runOnboardingAction() {
        createDialogFactory().showOnboarding()
    }

    fun showEnableDotsDialog() {
        createDialogFactory().showEnableDots()
    }

    fun dismissOnboarding() {
        createDialogFactory().dismissOnboarding()
    }

    /** The settings' dots switch was tapped: the dots are switched, and turned on without the listener's access they ask for it. */
    fun notifyAllItemsChanged() {
        // Toggles from the cached field, not from prefs.
        val enable = !dotsEnabled
        // core must really be a FullCoreComponent, or this cast throws ClassCastException.
        setDotsEnabled(core as FullCoreComponent, enable)
        // Onboarding is shown only when turning dots on without listener access.
        if (enable && !isListenerAvailable()) runOnboardingAction()
    }

    fun isDotsEnabled(): Boolean {
        return dotsEnabled
    }

    override fun onSharedPreferenceChanged(changedSettings: SharedPreferences?, key: String?) {
        // Only the dots key is handled; other keys, including null, are ignored.
        when (key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                // The field is reloaded first so the matches calls made by the refreshes below see
                // the new value.
                dotsEnabled = loadDotsEnabled()
                registerEventListeners()
                checkIfListenerIsBroken()
            }
        }
    }

    private fun registerEventListeners() {
        core.analytics.apply {
            refresh(Choice.NOTIFICATION_NO_PERMISSION, this@NotificationManager)
            refresh(Choice.NOTIFICATION_ENABLE_DOTS, this@NotificationManager)
            refresh(Choice.NOTIFICATION_LISTENER_BROKEN, this@NotificationManager)
        }
    }

    /**
     * isListenerDisconnected is true when there is an instance, when dots are off or when the
     * listener is not enabled. In those cases the flag takes that value and nothing else runs.
     * Otherwise the code waits, then re-enables the component and marks the listener broken.
     */
    fun checkIfListenerIsBroken() {
        listenerBroken = isListenerDisconnected()
        when {
            listenerBroken -> return
            else -> core.launch {
                // Waits 10000 ms to give a listener that is enabled but not yet connected time to
                // bind before it is judged. Each dots preference change starts another such wait
                // in core's scope.
                delay(10000)

                when {
                    isListenerDisconnected() -> {
                        listenerBroken = true
                    }
                    else -> {
                        // Runs only if, after the wait, there is still no instance, dots are on
                        // and the listener is enabled.
                        toggleListenerComponent()

                        delay(5000)
                        // Set without checking again; matches rechecks through
                        // isDotsWithoutListener, so the row appears only if the instance is still
                        // missing.
                        listenerBroken = true
                        core.analytics.refresh(Choice.NOTIFICATION_LISTENER_BROKEN, this@NotificationManager)
                    }
                }
            }
        }
    }

    private fun isListenerDisconnected(): Boolean {
        return NotificationListener.getInstance() != null || !dotsEnabled || !isListenerEnabled()
    }

    private fun isListenerEnabled(): Boolean {
        return LauncherShortcuts.isComponentEnabledInSecureSettings(
            core.context,
            NotificationListener::class.java,
            "enabled_notification_listeners"
        )
    }

    private fun isDotsWithoutListener(): Boolean {
        // True only when the flag is set, no instance exists, dots are on and the listener is
        // enabled.
        return listenerBroken && !isListenerDisconnected()
    }

    private fun isBadgingEnabled(): Boolean {
        return when {
            // Before Oreo, badging is always treated as on. From Oreo, a missing
            // notification_badging value reads as 1, so only a stored value other than 1 counts as
            // off.
            !SdkVersionFlags.isAtLeastOreo -> true
            else -> Settings.Secure.getInt(core.context.contentResolver, "notification_badging", 1) == 1
        }
    }

    override fun matches(choice: Choice): Boolean {
        // ENABLE_DOTS needs dots on and no listener access. NO_PERMISSION needs dots on, badging
        // off and access granted. BROKEN shows in debug mode or when the dots are on with no
        // listener. Any other choice throws, so resolve and matches must handle the same three.
        return when (choice) {
            Choice.NOTIFICATION_ENABLE_DOTS -> dotsEnabled && !isListenerAvailable()
            Choice.NOTIFICATION_NO_PERMISSION -> dotsEnabled && !isBadgingEnabled() &&
                    isListenerAvailable()
            Choice.NOTIFICATION_LISTENER_BROKEN -> FeatureFlags.isDebugMode() || isDotsWithoutListener()
            else -> throw SwitchCaseException(choice)
        }
    }

    private fun getEntryFor(key: PackageUser): NotificationItem? {
        return findTracker(key)?.selected
    }

    /**
     * Each row's click opens its dialog from a new factory; the second lambda argument is not
     * read.
     */
    override fun resolve(
        choice: Choice,
        host: ActionRow.ItemHost
    ) = when (choice) {
        Choice.NOTIFICATION_ENABLE_DOTS -> {
            ActionRow(
                host = host,
                titleRes = R.string.notification_enable_dots_title,
                labelRes = R.string.notification_enable_dots_description,
                iconRes = R.drawable.ic_notification
            ) { _, _ -> showEnableDotsDialog() }
        }
        Choice.NOTIFICATION_NO_PERMISSION -> {
            ActionRow(
                host = host,
                titleRes = R.string.notification_no_badge_access_title,
                labelRes = R.string.notification_no_badge_access_description,
                iconRes = R.drawable.ic_debug
            ) { _, _ -> createDialogFactory().showSettings() }
        }
        Choice.NOTIFICATION_LISTENER_BROKEN -> {
            ActionRow(
                host = host,
                titleRes = R.string.missed_notification_access_title,
                labelRes = R.string.missed_notifications_access_description,
                iconRes = R.drawable.ic_notification
            ) { _, _ -> createDialogFactory().showListenerBroken() }
        }
        else -> throw SwitchCaseException(choice)
    }

    /** Each tick of the home (and its start) joins the listener to this controller. */
    override fun setTimeout(milliseconds: Long) {
        NotificationListener.attach(this)
    }

    fun onListenerRefreshRequested() {
        NotificationListener.getInstance()?.reloadActiveNotifications()
    }

    override fun onBatchReady(entries: List<NotificationItem>) {
        // Empty batches launch nothing; non-empty ones run LogNotificationsLambda on
        // Dispatchers.IO.
        if (entries.isNotEmpty()) {
            core.launch(Dispatchers.IO, block = LogNotificationsLambda())
        }
    }

    fun onRemoved(entry: PackageUser) {
        // Launched with core's default context, not pinned to IO.
        core.launch(block = AddCustomSmartActionsLambda(entry))
    }

    fun onNotificationDismissed(entry: NotificationItem): Boolean {
        // Returns the listener's result. Without an instance it logs an IllegalStateException and
        // returns false.
        return NotificationListener.getInstance()?.dismissEntry(entry) ?: run {
            IllegalStateException("Listener is null").logError()
            false
        }
    }

    override fun onStoreUpdated(store: NotificationGroupStore) {
        // While an instance exists, isListenerDisconnected is true, so isDotsWithoutListener stays
        // false despite this flag, and the refresh hides the BROKEN row unless debug mode is on.
        listenerBroken = true
        core.analytics.refresh(Choice.NOTIFICATION_LISTENER_BROKEN, this)
        registerEventListeners()
        // Every key in the store is reported with valid true to every listener, one call per key
        // and listener pair.
        store.keys.forEach { key ->
            listeners.forEach {
                it.onChanged(key, true)
            }
        }
    }

    override fun onChanged(key: PackageUser, valid: Boolean) {
        listeners.forEach {
            it.onChanged(key, valid)
        }
    }

    override fun onSessionChanged(session: MediaSessionTracker.ActiveSession?) {
        listeners.forEach {
            it.onSessionChanged(session)
        }
    }

    // The typed commands' names (SecretCommandHelper)
    fun show() = runOnboardingAction()
    /**
     * Unlike isListenerAvailable, this ignores the secure setting and checks only for a live
     * instance.
     */
    fun isListenerConnected() = NotificationListener.getInstance() != null

    /** The notifications that the listener sees, as a text to copy. */
    fun dump() {
        // Returns without a dialog when there is no listener instance.
        val info = createListenerHandle() ?: return
        AppOptionsDialogs.showDebugTextDialog(core, context.getText(R.string.text_7f110087), info.dump)
    }

    fun rebindIfConnected(): Boolean {
        // True only if an instance existed, which is also the only case where a reload is asked
        // for.
        return NotificationListener.getInstance()?.apply { reloadActiveNotifications() } != null
    }

    /**
     * Reads the instance again on each access, so no store outlives a listener restart.
     */
    private val currentStore: NotificationGroupStore?
        get() = NotificationListener.getInstance()?.store

    fun findTracker(key: PackageUser): ActiveNotificationTracker? {
        return currentStore?.getGroup(key)
    }

    private fun toggleListenerComponent() {
        // Disabling and then re-enabling the listener component with DONT_KILL_APP keeps the
        // launcher process alive. From Nougat a rebind is also requested. Any exception is
        // reported and not rethrown.
        try {
            context.packageManager.apply {
                val componentName = NotificationListener.getComponentName(context)
                setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )

                if (SdkVersionFlags.isAtLeastNougat) {
                    NotificationListenerService.requestRebind(componentName)
                }
            }
        } catch (e: Exception) {
            ErrorReporter.logException(e)
        }
    }

    companion object {

        /**
         * From Android 11 this opens the listener's own detail screen, passing its component in
         * the extra. Older versions pass the component through withSettingsFragment. The
         * transition is a clip reveal from the view when one is available, or a slide in from the
         * bottom otherwise. A missing settings activity is reported apart from other failures.
         */
        fun openListenerSettings(context: Context, view: View?) {
            val componentName = NotificationListener.getComponentName(context).flattenToString()
            val action = when {
                SdkVersionFlags.isAtLeastAndroid11 -> Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS
                SdkVersionFlags.isAtLeastLollipopMr1 -> Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
                else -> "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
            }
            val intent = Intent(action).apply {
                addTaskFlags()
                when {
                    SdkVersionFlags.isAtLeastAndroid11 -> {
                        putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, componentName)
                    }
                    else -> withSettingsFragment(componentName)
                }
                addTaskFlags()
                // A null view leaves sourceBounds null.
                sourceBounds = view?.screenBounds
            }
            val animation = ViewAnimations.makeClipRevealOptions(view)
                ?: ViewAnimations.makeSlideInBottomOptions(context)
            try {
                context.startActivity(intent, animation)
            } catch (err: ActivityNotFoundException) {
                ErrorReporter.reportActivityNotFound(context)
            } catch (err: Exception) {
                ErrorReporter.reportUnknownError(context, err)
            }
        }

        /**
         * Opens notification settings with "notification_badging" passed through
         * withSettingsFragment, using the same transition and error reporting as
         * openListenerSettings.
         */
        fun openBadgeSettings(context: Context, view: View?) {
            val action = "android.settings.NOTIFICATION_SETTINGS"
            val intent = Intent(action).apply {
                withSettingsFragment("notification_badging")
                addTaskFlags()
                sourceBounds = view?.screenBounds
            }
            val animation = ViewAnimations.makeClipRevealOptions(view)
                ?: ViewAnimations.makeSlideInBottomOptions(context)
            try {
                context.startActivity(intent, animation)
            } catch (err: ActivityNotFoundException) {
                ErrorReporter.reportActivityNotFound(context)
            } catch (err: Exception) {
                ErrorReporter.reportUnknownError(context, err)
            }
        }
    }
}
