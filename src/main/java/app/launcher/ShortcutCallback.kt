/*
 * Connects the platform LauncherApps service to the launcher core. It registers itself as a
 * LauncherApps callback when constructed and unregisters when core signals done through onDone.
 * Package events become ItemKey lists (package name plus user serial number), and handleChange
 * routes them to an add or remove task chosen by ChangeAction. Shortcut changes are instead
 * buffered in pendingChanges and handed to listener once per one-second window. The remaining
 * members wrap LauncherApps queries and launches, loop over core.userCache users, and turn
 * platform exceptions into null, empty lists, false or user-facing errors.
 */
package app.launcher

import timber.log.Timber
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.core.DoneCallback
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.shortcut.BaseModule
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.shortcut.ShortcutInfoItem
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.UniqueArrayList
import java.util.Arrays

class ShortcutCallback(private val core: FullCoreComponent) : LauncherApps.Callback(), DoneCallback {
    /**
     * Null while no shortcut batch is open; non-null from the first buffered change until the
     * delayed flush in onShortcutsChanged runs.
     */
    private var pendingChanges: UniqueArrayList<ItemKey>? = null
    /**
     * One-shot flag set through setIgnoreAvailable and consumed by the next onPackagesAvailable
     * call.
     */
    private var ignoreAvailable = false
    /**
     * Manifest, dynamic and pinned shortcuts together; findShortcuts uses the pinned flag alone
     * instead.
     */
    private val queryFlags = LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
    private val context: Context = core.context
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /** A store purchase flow is open (the pro screen does not open a second one). */
    val isPurchasing get() = core.purchaseManager.isPurchaseInProgress()

    /**
     * Both registrations happen at construction, so onDone, reached through the core listener, can
     * undo the LauncherApps one.
     */
    init {
        core.addListener(this)
        launcherApps.registerCallback(this)
    }

    /**
     * The serial number is looked up once and paired with every package name, because all names in
     * one platform event share a user.
     */
    private fun dispatchPackages(packageNames: Array<String>, user: UserHandle?, change: ChangeAction) {
        val serialNumber = core.userCache.getSerialNumber(user)
        val keys = UniqueArrayList<ItemKey>(packageNames.size)
        packageNames.forEach {
            keys += ItemKey(it, serialNumber)
        }
        handleChange(keys, change)
    }

    private fun dispatchChange(item: ItemKey, change: ChangeAction) {
        handleChange(listOf(item), change)
    }

    /**
     * A SecurityException from the platform yields null, so callers must handle a missing sender.
     */
    fun getConfigActivityIntent(info: LauncherActivityInfo): IntentSender? {
        return try {
            launcherApps.getShortcutConfigActivityIntent(info)
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * item must be non-null or the !! throws; the result is null when the package has no activity
     * with exactly this component name for that user.
     */
    fun findActivityInfo(item: ComponentKey?): LauncherActivityInfo? {
        val name = item!!.componentName
        return getActivityList(name.packageName, item.user).find { it.componentName == name }
    }

    /**
     * A null user short-circuits to an empty list without calling the platform.
     */
    fun getActivityList(packageName: String?, user: UserHandle?): List<LauncherActivityInfo> {
        return if (user == null) emptyList() else launcherApps.getActivityList(packageName, user)
    }

    /**
     * ActivityNotFoundException is caught before the general Exception so it gets its own message;
     * any other failure shows the activity_not_installed toast.
     */
    fun startAppDetails(item: ComponentKey?, rect: Rect?, bundle: Bundle?) {
        try {
            launcherApps.startAppDetailsActivity(item!!.componentName, item.user, rect, bundle)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.activity_not_installed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On Oreo and newer, a null packageUser means every user and every package; otherwise only its
     * user, or no user if that is null. On other users, an entry is kept only if its app targets O
     * or higher, and i restarts at 0 for each user. Before Oreo, only the current user is served
     * through ACTION_CREATE_SHORTCUT, and i counts every resolved activity, including skipped
     * ones. For example, matches at positions 3 and 7 keep indices 3 and 7.
     */
    fun getShortcutConfigs(packageUser: PackageUser?, iconFactory: IconBitmapFactory): List<ItemInfo> {
        val packageManager = context.packageManager
        return if (SdkVersionFlags.isAtLeastOreo) {
            val currentUser = core.userCache.currentUser
            val list = ArrayList<ItemInfo>()
            val packageName = packageUser?.packageName
            val users = if (packageUser == null) core.userCache.users else packageUser.user?.let { listOf(it) }
                    ?: emptyList()
            for (user in users) {
                val same = currentUser == user
                for ((i, info) in launcherApps.getShortcutConfigActivityList(packageName, user).withIndex()) {
                    if (same || info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
                        list.add(BaseModule.LauncherActivityShortcut(core, info, i, iconFactory))
                    }
                }
            }
            list
        } else {
            // A null packageUser falls through and covers all packages.
            if (packageUser != null && packageUser.user != core.userCache.currentUser) {
                return emptyList()
            }
            val list = ArrayList<ItemInfo>()
            for ((i, info) in packageManager.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0).withIndex()) {
                if (packageUser == null || packageUser.packageName == info.activityInfo.packageName) {
                    list.add(BaseModule.ActivityInfoShortcut(core, info.activityInfo, packageManager, i, iconFactory))
                }
            }
            list
        }
    }

    /**
     * Any exception while loading the icon yields null rather than propagating.
     */
    fun getShortcutIcon(info: ShortcutInfo?, density: Int): Drawable? {
        return try {
            launcherApps.getShortcutIconDrawable(info, density)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Before Nougat MR1 this returns true without calling the platform; afterwards, permission or
     * state errors are logged and reported as false.
     */
    fun hasHostPermission(): Boolean {
        return if (SdkVersionFlags.isAtLeastNougatMr1) {
            try {
                launcherApps.hasShortcutHostPermission()
            } catch (e: SecurityException) {
                ErrorReporter.logException(e, "Failed to make shortcut manager call")
                false
            } catch (e: IllegalStateException) {
                ErrorReporter.logException(e, "Failed to make shortcut manager call")
                false
            }
        } else {
            true
        }
    }

    /**
     * A single user takes a direct path; the default null packageName lists activities of every
     * package.
     */
    fun getActivitiesForPackage(packageName: String? = null): List<LauncherActivityInfo> {
        val list = core.userCache.users
        return if (list.size == 1) {
            getActivityList(packageName, list.first())
        } else {
            val result = ArrayList<LauncherActivityInfo>()
            for (user in list) {
                result.addAll(getActivityList(packageName, user))
            }
            result
        }
    }

    /**
     * A null user gives null. The id filter only applies when packageName is non-null (see
     * queryShortcuts), and the first match is returned.
     */
    fun findPinnedShortcut(packageName: String?, user: UserHandle?, id: String): ShortcutInfo3? {
        return user?.let { queryShortcuts(queryFlags, packageName, it, ids = listOf(id)).firstOrNull() }
    }

    fun getShortcutsForUser(user: UserHandle): List<ShortcutInfo3> {
        return queryShortcuts(queryFlags, null, user)
    }

    fun queryShortcutsFor(packageName: String, user: UserHandle): List<ShortcutInfo3> {
        return queryShortcuts(queryFlags, packageName, user)
    }

    /**
     * All three removal actions share RemovePackagesTask and pass change through to it. Each call
     * only constructs a new task and keeps no reference to it.
     */
    fun handleChange(list: List<ItemKey>, change: ChangeAction) {
        when (change) {
            ShortcutCallback.ChangeAction.ADD -> AddShortcutsTask(core, this, list)
            ShortcutCallback.ChangeAction.REMOVE_DISABLE -> RemovePackagesTask(core, list, change)
            ShortcutCallback.ChangeAction.REMOVE_HIDE -> RemovePackagesTask(core, list, change)
            ShortcutCallback.ChangeAction.REMOVE_DELETE -> RemovePackagesTask(core, list, change)
        }
    }

    /**
     * Unregistering failures are logged and not rethrown.
     */
    override fun onDone() {
        try {
            launcherApps.unregisterCallback(this)
        } catch (e: Exception) {
            ErrorReporter.logException(e)
        }
    }

    /**
     * Both added and changed packages are dispatched as ADD.
     */
    override fun onPackageAdded(packageName: String, user: UserHandle) {
        Timber.d("onPackageAdded: " + packageName + " user: " + user + " isDefaultUser: " + (user == Process.myUserHandle()))
        dispatchChange(ItemKey(packageName, core.userCache.getSerialNumber(user)), ChangeAction.ADD)
    }

    override fun onPackageChanged(packageName: String, user: UserHandle) {
        Timber.d("onPackageChanged: $packageName")
        dispatchChange(ItemKey(packageName, core.userCache.getSerialNumber(user)), ChangeAction.ADD)
    }

    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        Timber.d("onPackageRemoved: $packageName")
        // A removed package maps to REMOVE_HIDE.
        dispatchChange(ItemKey(packageName, core.userCache.getSerialNumber(user)), ChangeAction.REMOVE_HIDE)
    }

    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        Timber.d("onPackagesAvailable: " + Arrays.toString(packageNames))
        // When the flag is set, this one event is not dispatched and an AppInstallWatcher is
        // constructed instead. Resetting the flag lets the next event dispatch normally.
        if (ignoreAvailable) {
            ignoreAvailable = false
            AppInstallWatcher(core, this)
        } else {
            dispatchPackages(packageNames, user, ChangeAction.ADD)
        }
    }

    /**
     * Suspension, like unsuspension and availability, is dispatched as ADD.
     */
    override fun onPackagesSuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesSuspended(packageNames, user)
        Timber.d("onPackagesSuspended: " + Arrays.toString(packageNames))
        dispatchPackages(packageNames, user, ChangeAction.ADD)
    }

    /**
     * Only logged; unavailable packages produce no change.
     */
    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        Timber.d("onPackagesUnavailable: " + Arrays.toString(packageNames))
    }

    override fun onPackagesUnsuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesUnsuspended(packageNames, user)
        Timber.d("onPackagesUnsuspended " + Arrays.toString(packageNames))
        dispatchPackages(packageNames, user, ChangeAction.ADD)
    }

    override fun onShortcutsChanged(packageName: String, shortcuts: List<ShortcutInfo>, user: UserHandle) {
        super.onShortcutsChanged(packageName, shortcuts, user)
        // Below Nougat MR1, shortcut changes are ignored entirely.
        if (SdkVersionFlags.isAtLeastNougatMr1) {
            // collect changes for a second and hand them to the listener as one batch
            val changes = pendingChanges ?: UniqueArrayList()
            pendingChanges = changes
            // The timer is posted only when the batch receives its first entry. Example: package A
            // at 0 ms opens the batch and posts; B at 400 ms only joins it. At about 1000 ms the
            // listener gets A and B, and the next change opens a new window.
            if (changes.add(ItemKey(packageName, core.userCache.getSerialNumber(user))) && changes.size == 1) {
                // The no-argument Handler binds to the calling thread's Looper, so this callback
                // must arrive on a thread that has one.
                Handler().postDelayed({
                    pendingChanges?.let {
                        listener?.onPendingUpdate(it)
                    }
                    // Cleared even when listener is null, so changes collected without a listener
                    // are dropped.
                    pendingChanges = null
                }, 1_000)
            }
        }
    }

    /**
     * pinShortcuts replaces the whole pinned set for the package, so the currently pinned ids are
     * gathered first and id is added or removed. A null user returns without doing anything.
     */
    fun pinShortcut(packageUser: PackageUser, id: String, pin: Boolean) {
        val packageName = packageUser.packageName
        val user = packageUser.user ?: return
        val ids = ArrayList<String>()
        for (shortcut in findShortcuts(packageName, user)) {
            ids += shortcut.getId()
        }
        if (pin) {
            ids += id
        } else {
            ids -= id
        }
        try {
            launcherApps.pinShortcuts(packageName, ids, user)
        } catch (e: SecurityException) {
        } catch (e: IllegalStateException) {
        }
    }

    fun findShortcuts(packageName: String, user: UserHandle): List<ShortcutInfo3> {
        return queryShortcuts(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, packageName, user)
    }

    /**
     * Full shortcut data for every user, using the combined queryFlags.
     */
    val all: List<ShortcutInfo3>
        get() {
            val list = core.userCache.users
            return if (list.size == 1) {
                queryShortcuts(queryFlags, null, list.first())
            } else {
                val result = ArrayList<ShortcutInfo3>()
                for (user in list) {
                    result.addAll(queryShortcuts(queryFlags, null, user))
                }
                result
            }
        }

    /**
     * Adds FLAG_GET_KEY_FIELDS_ONLY to the combined flags, so the results carry only key fields
     * rather than full shortcut data.
     */
    val allPinnedShortcuts: List<ShortcutInfo3>
        get() {
            val list = core.userCache.users
            return if (list.size == 1) {
                queryShortcuts(queryFlags or LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY, null, list.first())
            } else {
                val result = ArrayList<ShortcutInfo3>()
                for (user in list) {
                    result.addAll(queryShortcuts(queryFlags or LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY, null, user))
                }
                result
            }
        }

    /**
     * item must be non-null or the !! throws; platform exceptions propagate to the caller.
     */
    fun launchActivity(item: ComponentKey?, rect: Rect?, bundle: Bundle?) {
        launcherApps.startMainActivity(item!!.componentName, item.user, rect, bundle)
    }

    /**
     * Receives each batch from onShortcutsChanged; while null, batches are discarded.
     */
    var listener: BatchListener? = null

    fun setIgnoreAvailable(ignore: Boolean) {
        ignoreAvailable = ignore
    }

    /**
     * Returns true once the platform accepts the start. Permission, state or missing-activity
     * errors show a launch error and return false.
     */
    fun startShortcut(packageName: String, id: String, rect: Rect?, bundle: Bundle?, user: UserHandle?): Boolean {
        try {
            launcherApps.startShortcut(packageName, id, rect, bundle, user)
            return true
        } catch (e: SecurityException) {
            ErrorReporter.showLaunchError(context)
        } catch (e: IllegalStateException) {
            ErrorReporter.showLaunchError(context)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showLaunchError(context)
        }
        return false
    }

    /**
     * Package, activity and ids are set only when packageName is non-null; otherwise the query
     * covers every package of the user. Permission or state errors give an empty list, and each
     * result is wrapped in a ShortcutInfoItem bound to core and this.
     */
    private fun queryShortcuts(flags: Int, packageName: String?, user: UserHandle, shortcutActivity: ComponentName? = null, ids: List<String>? = null): List<ShortcutInfo3> {
        val query = LauncherApps.ShortcutQuery()
        query.setQueryFlags(flags)
        packageName?.let {
            query.setPackage(it)
            query.setActivity(shortcutActivity)
            query.setShortcutIds(ids)
        }
        val iterable = try {
            launcherApps.getShortcuts(query, user)
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalStateException) {
            null
        }
        return iterable?.map { ShortcutInfoItem(core, this, it) } ?: emptyList()
    }

    /**
     * ADD goes to AddShortcutsTask; the three removal variants are passed unchanged to
     * RemovePackagesTask, which tells them apart.
     */
    enum class ChangeAction {
        ADD, REMOVE_DISABLE, REMOVE_HIDE, REMOVE_DELETE
    }

    /**
     * A fun interface, so a listener can be assigned as a lambda.
     */
    fun interface BatchListener {
        fun onPendingUpdate(updates: UniqueArrayList<ItemKey>)
    }

}
