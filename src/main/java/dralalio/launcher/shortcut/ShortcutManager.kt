/*
 * Keeps the launcher's shortcut table in step with the system and serves shortcuts to popups,
 * lists and pin requests. The constructor registers the instance as a change listener on the share
 * model, with the activity event hub and its registry, and as the pin manager's batch listener, so
 * callbacks can arrive as soon as it is built. The first setTimeout call starts a one-time load.
 * That load either reloads every shortcut or runs a change check, depending on two preference
 * flags and the SDK level. Database work runs on Dispatchers.IO inside launcher coroutines, and
 * follow-up steps such as markInitialized, dispatchChanges and toasts run after withContext
 * returns. Shortcut creation goes through startCreateShortcut, and its result comes back through
 * onActivityResult under the shared request code.
 */
package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.savesystem.Database
import dralalio.launcher.sesame.SesameActionConfigInfo
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.sesame.SesameShortcutInfo
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UniqueArrayList
import app.launcher.ActivityEventHub
import app.launcher.ComponentKey
import app.launcher.EntryKey
import app.launcher.ErrorReporter
import app.launcher.Feed
import app.launcher.FilteredListObserver
import app.launcher.FeedManager
import app.launcher.AppItem
import app.launcher.ItemChangeTracker
import app.launcher.ItemInfo
import app.launcher.ItemKey
import app.launcher.PackageUser
import app.launcher.ScrollbarCallback
import app.launcher.ShortcutCallback
import app.launcher.SingletonFeed
import app.launcher.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * The feed ids passed to the superclass, 4 and 9, are the same ids that onItemInserted and
 * onItemRemoved map to pinnedFeed and widgetFeed.
 */
class ShortcutManager(private val launcher: FullCoreComponent, internal val pinManager: ShortcutCallback, private val sesame: SesameIntegration) : FilteredListObserver(4, 9), ScrollbarCallback, ShortcutCallback.BatchListener, ActivityEventHub.ActivityListener {

    /**
     * Set once loadShortcutsIfNeeded has run with host permission, so later triggers do nothing.
     * Only reloadShortcuts and resetAppShortcuts clear it.
     */
    private var shortcutsLoaded = false
    private val prefs: SharedPreferences = launcher.preferences

    init {
        launcher.shareModel.changeListeners.add(this)
        launcher.activityEventHub.addListener(this)
        launcher.activityEventHub.registry.addListener(this)
        pinManager.listener = this
    }

    /**
     * Passes pinned as true. pinShortcut passes false to the same coroutine.
     */
    internal fun addShortcutItem(item: ShortcutInfo) {
        addShortcutAsync(item, true)
    }

    /**
     * apply() writes to disk in the background, but a getBoolean right after it already sees the
     * new value.
     */
    private fun setBpAppShortcutsInitialized(initialized: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(BP_APP_SHORTCUTS_INITIALIZED, initialized)
        editor.apply()
    }

    private fun setNShortcutsInitialized(initialized: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(N_SHORTCUTS_INITIALIZED, initialized)
        editor.apply()
    }

    /**
     * A failed load leaves both flags untouched, so the next load that passes the shortcutsLoaded
     * guard tries the full reload again. On Nougat MR1 and later only the N flag is set, and
     * before that only the BP flag.
     */
    internal fun markInitialized(success: Boolean) {
        if (success) {
            if (SdkVersionFlags.isAtLeastNougatMr1) {
                setNShortcutsInitialized(true)
            } else {
                setBpAppShortcutsInitialized(true)
            }
        }
    }

    /**
     * Replaces every stored shortcut row for user id 0 with a fresh copy. ready becomes true only
     * if both the delete and the insert succeed. markInitialized runs after withContext returns,
     * so the flag is written only once the IO block has finished.
     */
    private fun loadAllNsc() {
        launcher.launch {
            var ready = false
            withContext(Dispatchers.IO) {
                val mapper = ShortcutMapper(launcher)
                val dao = launcher.database.shortcutDao()
                try {
                    val ids = dao.getIdsForUser(0)
                    if (ids.isNotEmpty()) {
                        val sessionDao = launcher.database.sessionDao()
                        // Sessions keyed by EntryKey(id, 2) are deleted before the shortcut rows,
                        // so no session is left keyed to a removed id. Any exception in this step
                        // stops the reload.
                        val keys = ids.map { EntryKey(it, 2) }
                        sessionDao.deleteSessions(keys)
                        dao.deleteIds(ids)
                    }
                } catch (e: Exception) {
                    e.logError()
                    return@withContext
                }
                val sources: List<ShortcutInfo3>
                // On Nougat MR1 and later, shortcuts are gathered per user profile from the pin
                // manager. Older versions read them through UserProfiles.
                if (SdkVersionFlags.isAtLeastNougatMr1) {
                    val users = launcher.userCache.users
                    val all = ArrayList<ShortcutInfo3>()
                    for (handle in users) {
                        all.addAll(pinManager.getShortcutsForUser(handle))
                    }
                    sources = all
                } else {
                    sources = UserProfiles.loadAll(launcher)
                }
                val entities = sources.map { mapper.fromAppInfo(it, false) }
                try {
                    dao.insertShortcuts(entities)
                } catch (e: Exception) {
                    // If the insert fails, ready stays false, so the initialized flag is not
                    // written.
                    return@withContext
                }
                ready = true
            }
            markInitialized(ready)
        }
    }

    private fun addShortcutAsync(item: ShortcutInfo, pinned: Boolean) {
        launcher.launch(block = ChangePinnedStateCoroutine(this, item, pinned))
    }

    private fun isNShortcutsInitialized(): Boolean {
        return prefs.getBoolean(N_SHORTCUTS_INITIALIZED, false)
    }

    /**
     * Chooses the work from the flags. On Nougat MR1 and later, a false N flag (for example on
     * first run) triggers the full reload, and a true one builds a CheckShortcutsChangedTask.
     * Before that, a reload happens only when the BP flag is false. shortcutsLoaded is set only
     * inside the permission check, so without host permission every setTimeout call tries again.
     */
    private fun loadShortcutsIfNeeded() {
        if (!shortcutsLoaded && pinManager.hasHostPermission()) {
            if (SdkVersionFlags.isAtLeastNougatMr1) {
                if (isNShortcutsInitialized()) {
                    CheckShortcutsChangedTask(launcher, this, pinManager)
                } else {
                    loadAllNsc()
                }
            } else if (!isBpAppShortcutsInitialized()) {
                loadAllNsc()
            }
            shortcutsLoaded = true
        }
    }

    /**
     * Defaults to true, unlike the N flag, so before Nougat MR1 no reload happens until
     * resetAppShortcuts has cleared it.
     */
    private fun isBpAppShortcutsInitialized(): Boolean {
        return prefs.getBoolean(BP_APP_SHORTCUTS_INITIALIZED, true)
    }

    /**
     * On Oreo and later, a launcher-activity shortcut of another package opens its config activity
     * through the pin manager's IntentSender. If there is no sender, the method returns without a
     * message. Every other case sends ACTION_CREATE_SHORTCUT to the item's component. Both paths
     * use REQ_CREATE_SHORTCUT, which onActivityResult picks up.
     */
    fun startCreateShortcut(activity: Activity, appShortcut: BaseModule) {
        if (SdkVersionFlags.isAtLeastOreo && (appShortcut.key.packageName != launcher.context.packageName && appShortcut is BaseModule.LauncherActivityShortcut)) {
            val sender: IntentSender = pinManager.getConfigActivityIntent(appShortcut.activityInfo) ?: return
            try {
                activity.startIntentSenderForResult(sender, REQ_CREATE_SHORTCUT, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
                ErrorReporter.showAppNotAvailable(activity)
            }
        } else {
            val intent = Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(appShortcut.componentInfo.componentName)
            try {
                activity.startActivityForResult(intent, REQ_CREATE_SHORTCUT)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(activity)
            } catch (e: SecurityException) {
                ErrorReporter.showError(activity, e)
            }
        }
    }

    /**
     * Returns whatever Sesame gives for the package and user, null included.
     */
    fun createSesameIntent(packageUser: PackageUser): Intent? {
        return sesame.getAppConfigIntent(packageUser)
    }

    fun pinShortcut(item: ShortcutInfo) {
        addShortcutAsync(item, false)
    }

    /**
     * Clears the N flag and the loaded guard, then loads at once. On Nougat MR1 and later with
     * host permission, this makes loadAllNsc run.
     */
    fun reloadShortcuts() {
        setNShortcutsInitialized(false)
        shortcutsLoaded = false
        loadShortcutsIfNeeded()
    }

    /** The shortcuts loaded again from the system (the typed command "legacyshortcuts"). */
    fun migrateShortcuts() = reloadShortcuts()

    /**
     * Only takes effect before Nougat MR1. Clearing the BP flag there forces loadShortcutsIfNeeded
     * into a full reload.
     */
    fun resetAppShortcuts() {
        if (SdkVersionFlags.isAtLeastNougatMr1) {
            return
        }
        setBpAppShortcutsInitialized(false)
        shortcutsLoaded = false
        loadShortcutsIfNeeded()
    }

    /**
     * Hands the changed keys to a ShortcutSyncTask, with false as its last argument.
     */
    override fun onPendingUpdate(changes: UniqueArrayList<ItemKey>) {
        ShortcutSyncTask(launcher, pinManager, changes, false)
    }

    /**
     * Added items are handled before removed ones, so an item listed in both ends up handled as
     * removed.
     */
    override fun onItemsChanged(feedId: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>, added: Collection<ItemInfo>, removed: Collection<ItemInfo>) {
        for (item in added) {
            onItemInserted(feedId, item)
        }
        for (item in removed) {
            onItemRemoved(feedId, item)
        }
    }

    override fun onItemsChanged(oldItems: List<ItemInfo>, newItems: List<ItemInfo>, changedItems: List<ItemInfo>) {
    }

    /**
     * Returns the pin manager's result as is.
     */
    fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, options: Bundle?, user: UserHandle?): Boolean {
        return pinManager.startShortcut(packageName, shortcutId, sourceBounds, options, user)
    }

    /**
     * The time value is ignored. This callback only serves as the trigger for the lazy shortcut
     * load.
     */
    override fun setTimeout(time: Long) {
        loadShortcutsIfNeeded()
    }

    /**
     * Only call-action shortcuts are mirrored: feed 9 into widgetFeed and feed 4 into pinnedFeed.
     * The contains checks keep an item from being added twice.
     */
    override fun onItemInserted(feedId: Int, item: ItemInfo) {
        if (item is ShortcutInfo && item.isCallAction) {
            if (feedId == 9 && !launcher.shareModel.widgetFeed.contains(item)) {
                launcher.shareModel.widgetFeed.addItems(listOf(item))
            }
            if (feedId == 4 && !launcher.shareModel.pinnedFeed.contains(item)) {
                launcher.shareModel.pinnedFeed.addItems(listOf(item))
            }
        }
    }

    /**
     * The detailed messages apply only when flags is zero. Any other value gives the generic
     * unavailable toast. Before Nougat MR1 the same toast is shown. On Nougat MR1 and later
     * outside EMUI, a long "not found" toast is shown. On EMUI the pinned shortcut is looked up
     * off the main thread and its disabledMessage is shown. For example, a null or empty message
     * falls back to toast_shortcut_disabled.
     */
    fun showShortcutErrorMessage(item: ShortcutInfo) {
        val context: Context = launcher.context
        if (item.flags == 0 && (item.flags and 0x20) != 0x20) {
            if (!SdkVersionFlags.isAtLeastNougatMr1) {
                ErrorReporter.showToast(context, R.string.toast_shortcut_unavailable)
            } else {
                if (!LauncherShortcuts.isEmui()) {
                    Toast.makeText(context, context.getString(R.string.toast_shortcut_not_found), Toast.LENGTH_LONG).show()
                    return
                }
                val pkg = item.getContainer()
                val shortcutId = item.shortcutId
                launcher.launch {
                    val message = withContext(Dispatchers.Default) {
                        val source = pinManager.findPinnedShortcut(pkg.packageName, pkg.user, shortcutId)
                        source?.disabledMessage
                    }
                    val text: CharSequence = if (message.isNullOrEmpty()) context.getString(R.string.toast_shortcut_disabled) else message
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            ErrorReporter.showToast(context, R.string.toast_shortcut_unavailable)
        }
    }

    /**
     * Items that are not Sesame shortcuts are ignored. The shortcut needs at least one action,
     * since first() throws on an empty list.
     */
    fun addSesameShortcut(item: ItemInfo) {
        val sesame = item as? dralalio.launcher.sesame.SesameShortcutInfo ?: return
        pinSesameShortcut(sesame.shortcut, sesame.shortcut.actions.first())
    }

    /**
     * If Sesame already has an item, a pinned one gets an error. An unpinned one is reloaded from
     * its stored row (package, class and current user's serial) and pinned through
     * addShortcutItem, and if no row exists nothing happens. Without an existing item, a component
     * is resolved and a PinSesameShortcutCoroutine pins it.
     */
    fun pinSesameShortcut(shortcut: SesameShortcut, action: ShortcutAction, component: ComponentKey? = null) {
        val existing = sesame.createShortcutItem(pinManager, shortcut)
        if (existing != null) {
            if (existing.isPinned) {
                ErrorReporter.showError(launcher.context, RuntimeException("Shortcut is already pinned"))
                return
            }
            launcher.launch {
                val item = withContext(Dispatchers.IO) {
                    val entity = launcher.database.shortcutDao().getShortcut(existing.getPackage(), existing.componentName.className, launcher.userCache.getSerialNumber(launcher.userCache.currentUser))
                    if (entity != null) ShortcutInfo(launcher, entity) else null
                }
                if (item != null) {
                    addShortcutItem(item)
                }
            }
        } else {
            // none given: the app that the shortcut's row shows (Sesame's own where the shortcut names none)
            val component = component ?: ComponentKey(PackageUser(shortcut.packageName ?: SesameIntegration.SESAME_PACKAGE, launcher.userCache.currentUser),
                ComponentName.unflattenFromString(shortcut.componentName ?: "")?.className ?: "")
            // The class comes from unflattenFromString on the shortcut's component name. For
            // example, "com.a/.Main" yields the class name "com.a.Main".
            launcher.launch(block = PinSesameShortcutCoroutine(this, shortcut, component, action))
        }
    }

    /**
     * Undoes onItemInserted: call-action shortcuts leave pinnedFeed for feed 4 and widgetFeed for
     * feed 9, if they are present.
     */
    override fun onItemRemoved(feedId: Int, item: ItemInfo) {
        if (item is ShortcutInfo && item.isCallAction) {
            if (feedId == 4 && launcher.shareModel.pinnedFeed.contains(item)) {
                launcher.shareModel.pinnedFeed.removeItems(item)
            }
            if (feedId == 9 && launcher.shareModel.widgetFeed.contains(item)) {
                launcher.shareModel.widgetFeed.removeItems(item)
            }
        }
    }

    /**
     * Other request codes return false, leaving them to other listeners. For its own code it
     * returns true even when the result is cancelled. On Oreo and later, an attached pin request
     * is accepted only if it is a valid shortcut request, otherwise an error is shown, and the
     * legacy path is skipped either way. Older versions, or a result with no pin request, go
     * through createAndPinLegacyShortcut.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        if (requestCode != REQ_CREATE_SHORTCUT) {
            return false
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (SdkVersionFlags.isAtLeastOreo) {
                val request: LauncherApps.PinItemRequest? = LauncherShortcuts.getPinItemRequest(intent)
                if (request != null) {
                    if (request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT && request.isValid) {
                        if (!request.accept()) {
                            ErrorReporter.showUnknownError(launcher.context)
                        }
                    } else {
                        ErrorReporter.showError(launcher.context, IllegalArgumentException("Pin item request invalid. Type: " + request.requestType + ", isValid: " + request.isValid))
                    }
                    return true
                }
            }
            createAndPinLegacyShortcut(intent)
        }
        return true
    }

    /**
     * Never handles a permission result.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    fun enqueueLegacyIntent(intent: Intent) {
        sesame.enqueueLegacyIntent(intent)
    }

    fun refreshSesameShortcut(shortcut: SesameShortcut) {
        sesame.refreshSesameShortcut(shortcut)
    }

    /**
     * Builds the row off the main thread and dispatches the tracker afterwards. Without
     * EXTRA_SHORTCUT_INTENT, or if any step throws (the exception is reported), the tracker is
     * empty. The new row's id is read back by package and user and written onto the entity before
     * it is wrapped.
     */
    fun createAndPinLegacyShortcut(intent: Intent) {
        launcher.launch {
            val tracker = withContext(Dispatchers.IO) {
                val tracker = ItemChangeTracker(launcher)
                val shortcutIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
                if (shortcutIntent == null) {
                    return@withContext tracker
                }
                val dao = launcher.database.shortcutDao()
                val mapper = ShortcutMapper(launcher)
                try {
                    val entity = mapper.fromInstallIntent(intent)
                    mapper.setSecondaryFlag(entity, true)
                    dao.insertShortcut(entity)
                    val id = dao.getIdByPackage(entity.packageName, entity.user) ?: throw IllegalStateException("id is null")
                    entity.id = id
                    tracker.addItem(ShortcutInfo(launcher, entity))
                } catch (e: Exception) {
                    ErrorReporter.reportException(e)
                }
                tracker
            }
            tracker.dispatchChanges()
        }
    }

    /** The popup's shortcuts of an app. */
    fun shortcutsFor(item: ItemInfo) = relatedItems(item)

    /**
     * App items get shortcut rows for their component. With Sesame connected, shortcuts enabled
     * and a managed user, the stored rows come first and Sesame's recent items follow. With
     * shortcuts disabled, only the queried rows are returned. Otherwise the favorite comes first,
     * then the item feed, then the shortcuts. For example, one favorite, no feed and 2 rows plus 3
     * recents give 6 items. Shortcut items get only the favorite and feed. Sesame shortcuts get
     * one config item per action, and anything else gets an empty list.
     */
    fun relatedItems(item: ItemInfo): List<ItemInfo> {
        val feeds: FeedManager = launcher.shareModel
        val shortcutsEnabled = launcher.preferences.getBoolean("dralalio.launcher.key.SHORTCUTS_ENABLED", true)
        if (item is AppItem) {
            val component = item.appInfo
            val serial = launcher.userCache.getSerialNumber(component.user)
            val database: Database = launcher.database
            val shortcuts: List<ItemInfo>
            if (sesame.isConnected && shortcutsEnabled && launcher.userCache.isManaged(component.user)) {
                // A database failure is logged and becomes an empty list, so Sesame's recents are
                // still shown.
                val stored: List<ItemInfo> = try {
                    database.shortcutDao().getShortcutsByComponent(component.packageName, component.className, serial)
                            .map { ShortcutInfo(launcher, it) }
                } catch (e: Exception) {
                    e.logError()
                    emptyList()
                }
                shortcuts = sesame.getRecentComponentItems(component.componentName)
                        .let { if (stored.isNotEmpty()) (stored + it) else it }
            } else {
                shortcuts = try {
                    database.shortcutDao().queryShortcuts(component.packageName, component.className, serial)
                            .map { ShortcutInfo(launcher, it) }
                } catch (e: Exception) {
                    e.logError()
                    emptyList()
                }
            }
            if (!shortcutsEnabled) {
                return shortcuts
            }
            val favorites: SingletonFeed? = feeds.createFavoritesFeed(item.info, true)
            val feed: Feed? = feeds.createItemFeed(item, true)
            val result = ArrayList<ItemInfo>()
            if (favorites != null) {
                val current = favorites.current
                if (current != null) {
                    result.add(current)
                }
            }
            if (feed != null) {
                val feedItems = feed.items
                if (feedItems != null) {
                    result.addAll(feedItems)
                }
            }
            result.addAll(shortcuts)
            return result
        } else if (item is ShortcutInfo) {
            if (!shortcutsEnabled) {
                return emptyList()
            }
            val favorites: SingletonFeed? = feeds.createFavoritesFeed(item.info, true)
            val feed: Feed? = feeds.createItemFeed(item, true)
            val result = ArrayList<ItemInfo>()
            if (favorites != null) {
                val current = favorites.current
                if (current != null) {
                    result.add(current)
                }
            }
            if (feed != null) {
                val feedItems = feed.items
                if (feedItems != null) {
                    result.addAll(feedItems)
                }
            }
            return result
        } else if (item is SesameShortcutInfo) {
            val actions = item.shortcut.actions
            return actions.map { SesameActionConfigInfo(launcher, item.shortcut, it) }
        } else {
            return emptyList()
        }
    }

    /**
     * Types are checked in order and each item goes to the first matching branch. Modules start
     * the create flow on each activity the hub hands over, skipping references that have been
     * cleared. Unknown types throw SwitchCaseException.
     */
    fun pinItem(item: ItemInfo) {
        if (item is SesameShortcutInfo) {
            pinSesameShortcut(item.shortcut, item.shortcut.actions.first(), null)
        } else if (item is SesameActionConfigInfo) {
            pinSesameShortcut(item.shortcut, item.action, null)
        } else if (item is BaseModule) {
            launcher.activityEventHub.notifyActivities { reference ->
                val activity = reference.get()
                if (activity != null) {
                    startCreateShortcut(activity, item)
                }
            }
        } else if (item is ShortcutInfo) {
            addShortcutItem(item)
        } else {
            throw SwitchCaseException(item.toString())
        }
    }

    fun getLauncher(): FullCoreComponent {
        return launcher
    }

    /**
     * Same result as getAllShortcutItems.
     */
    fun getShortcuts(iconFactory: IconBitmapFactory) = getAllShortcutItems(iconFactory)

    /**
     * Shortcut configs always come first. With Sesame connected, they are followed by Sesame's
     * recent items and every stored row for the current user. Otherwise only dynamic rows are
     * added, and only with host permission. A database failure is logged and contributes nothing.
     */
    fun getAllShortcutItems(iconFactory: IconBitmapFactory): List<ItemInfo> {
        val configs = pinManager.getShortcutConfigs(null, iconFactory)
        val items: List<ItemInfo>
        if (sesame.isConnected) {
            val recent = sesame.getRecentAppItems()
            val stored: Collection<ItemInfo> = try {
                launcher.database.shortcutDao().getShortcutsByUser(launcher.userCache.getSerialNumber(launcher.userCache.currentUser))
                        .map { ShortcutInfo(launcher, it) }
            } catch (e: Exception) {
                e.logError()
                emptyList()
            }
            items = configs + recent + stored
        } else {
            val stored: Collection<ItemInfo> = if (pinManager.hasHostPermission()) {
                try {
                    launcher.database.shortcutDao().getDynamicShortcuts().map { ShortcutInfo(launcher, it) }
                } catch (e: Exception) {
                    e.logError()
                    emptyList<ItemInfo>()
                }
            } else {
                emptyList()
            }
            items = configs + stored
        }
        return items
    }


    /**
     * REQ_CREATE_SHORTCUT ties the activity started in startCreateShortcut to its result in
     * onActivityResult.
     */
    companion object {
        private const val BP_APP_SHORTCUTS_INITIALIZED = "dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED"
        private const val N_SHORTCUTS_INITIALIZED = "dralalio.launcher.key.N_SHORTCUTS_INITIALIZED"
        private const val REQ_CREATE_SHORTCUT = 5402
    }
}
