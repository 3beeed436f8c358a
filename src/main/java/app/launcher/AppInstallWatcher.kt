/*
 * Reconciles the stored launcher entries with the activities the listener reports as installed,
 * then sends the differences to that listener. Construction launches a coroutine on the host that
 * runs buildChangeSet on the IO dispatcher. Once that returns, the coroutine reports the retry
 * flag and passes each non-empty set to handleChange in this order: remove, disable, add, hide.
 * Each set of AppKey values is turned into ItemKey values by toKeySet first. The scan starts by
 * treating every installed activity as an addition and drops only those whose stored entry proves
 * unchanged.
 */
package app.launcher

import android.content.pm.LauncherActivityInfo
import android.text.format.DateUtils
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.util.AppFlagUtils
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.UniqueArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppInstallWatcher(private val host: CoreComponent, val listener: ShortcutCallback) {

  /**
   * Compares the stored entries with the installed launcher activities. Missing entries flagged with 0x2 are
   * skipped while external storage is not mounted, and the result is then marked for a retry.
   */
  private fun buildChangeSet(): AppsChangeSet {
    val context = host.context
    val pm = context.packageManager
    // Read once per scan, so every flagged entry in the loop sees the same mount state.
    val externalStorageMounted = LauncherShortcuts.isExternalStorageMounted(context)
    val lastAppWatcherRunTime = SystemStateTracker.getLastUpdateTime(host)

    val allEntries = host.database.itemDao().getAllEntries()
    val analyticsSession = host.userCache
    val allApps = this.listener.getActivitiesForPackage(null)

    val installedAppSet = HashMap<AppKey, LauncherActivityInfo>(allApps.size)
    
    val activitiesToAdd = HashSet<AppKey>()
    val activitiesToRemove = HashSet<AppKey>()
    val activitiesToDisable = HashSet<AppKey>()
    val activitiesToHide = HashSet<AppKey>()

    var needsRetry = false

    val now = System.currentTimeMillis()
    // Flagged entries are acted on only when their modified time is older than these cutoffs. For
    // example, with now at day 20, an entry modified at day 16 passes the 3-day cutoff (17 > 16)
    // but not the 14-day one (6 > 16 is false).
    val sdPackageDoesNotExistThreshold = now - 3 * DateUtils.DAY_IN_MILLIS
    val missingPackageDeleteThreshold = now - 14 * DateUtils.DAY_IN_MILLIS

    // create an AppKey set of installed apps
    for (info in allApps) {
      val appKey = AppKey(analyticsSession, info)

      // Every installed activity starts as an addition, and the loop over stored entries below
      // removes those that are already current.
      activitiesToAdd.add(appKey)
      installedAppSet[appKey] = info
    }

    for (dbEntry in allEntries) {
      val packageName = dbEntry.packageName

      // The lookup only finds the live activity when this key equals the one built from that
      // activity in the first loop.
      val expectedInstalledAppKey = AppKey(
        packageName,
        dbEntry.user,
        dbEntry.className
      )

      val actualInstalledAppInfo = installedAppSet[expectedInstalledAppKey]

      // the flag bits of a stored entry decide how a missing activity is handled
      if (actualInstalledAppInfo == null) {
        // The branches are tested in this order, so an entry with several bits set takes the first
        // one that matches. A missing entry with none of these bits is disabled at once, with no
        // age limit.
        if (dbEntry.flags and 0x2 != 0 && !externalStorageMounted) {
          needsRetry = true
        } else if (dbEntry.flags and 0x100 != 0) {
          if (sdPackageDoesNotExistThreshold > dbEntry.modified) {
            activitiesToHide.add(expectedInstalledAppKey)
          }
        } else if (dbEntry.flags and 0x200 != 0) {
          if (missingPackageDeleteThreshold > dbEntry.modified) {
            activitiesToRemove.add(expectedInstalledAppKey)
          }
        } else {
          activitiesToDisable.add(expectedInstalledAppKey)
        }
      } else if (dbEntry.versionCode != LauncherShortcuts.getVersionCode(pm, packageName)) {
        // entry updated
      } else  if (lastAppWatcherRunTime <= dbEntry.deadline) {
        // Reached only when the version code matches and the last run time is not after the
        // entry's deadline. A changed version code leaves the key in activitiesToAdd, so it is
        // sent as ADD. Here the key is dropped only when the negated enabled-for-user state agrees
        // with bit 0x400 and the AppFlagUtils result agrees with bit 0x80; any mismatch keeps it
        // for re-adding.
        if (!analyticsSession.isEnabledForUser(actualInstalledAppInfo.user) == (dbEntry.flags and 0x400 != 0)) {
          if (AppFlagUtils.isFlagEnabled(actualInstalledAppInfo.applicationInfo) == (dbEntry.flags and 0x80 != 0)) {
            // stored entry is still up to date, so it need not be added again
            activitiesToAdd.remove(expectedInstalledAppKey)
          }
        }
      }
    }

    val msg = "CheckAppsChangedTask: insertReplace=$activitiesToAdd disable=$activitiesToDisable hide=$activitiesToHide remove=$activitiesToRemove"

    return AppsChangeSet(
      activitiesToAdd,
      activitiesToRemove,
      activitiesToDisable,
      activitiesToHide,
      needsRetry
    )
  }

  /**
   * Starts the scanning process.
   */
  init {
    host.launch {
      // The database and package manager queries run on the IO dispatcher, and the result is used
      // only after withContext returns.
      val appsChangeChangeSet = withContext(Dispatchers.IO) {
        buildChangeSet()
      }

      // report whether some entries had to be skipped
      this@AppInstallWatcher.listener.setIgnoreAvailable(appsChangeChangeSet.needsRetry)

      // Empty sets are skipped, so handleChange is never called with an empty list.
      if (appsChangeChangeSet.remove.isNotEmpty()) {
        this@AppInstallWatcher.listener.handleChange(
          toKeySet(appsChangeChangeSet.remove),
          ShortcutCallback.ChangeAction.REMOVE_DELETE
        )
      }

      if (appsChangeChangeSet.disable.isNotEmpty()) {
        this@AppInstallWatcher.listener.handleChange(
          toKeySet(appsChangeChangeSet.disable), ShortcutCallback.ChangeAction.REMOVE_DISABLE
        )
      }

      if (appsChangeChangeSet.insertReplace.isNotEmpty()) {
        this@AppInstallWatcher.listener.handleChange(
          toKeySet(appsChangeChangeSet.insertReplace), ShortcutCallback.ChangeAction.ADD
        )
      }

      if (appsChangeChangeSet.hide.isNotEmpty()) {
        this@AppInstallWatcher.listener.handleChange(
          toKeySet(appsChangeChangeSet.hide), ShortcutCallback.ChangeAction.REMOVE_HIDE
        )
      }
    }
  }

  /**
   * Result of comparing the stored entries with the installed activities.
   */
  class AppsChangeSet(
    var insertReplace: HashSet<AppKey>,  var remove: HashSet<AppKey>, var disable: HashSet<AppKey>,
    var hide: HashSet<AppKey>, var needsRetry: Boolean
  )

  companion object {
    /**
     * Each key is converted through toPackageChange in the source's iteration order, which for a
     * HashSet is unspecified.
     */
    fun toKeySet(src: Collection<AppKey>): UniqueArrayList<ItemKey> {
      val target = UniqueArrayList<ItemKey>()
      src.forEach { target.add(it.toPackageChange()) }
      return target
    }
  }
}
