package app.launcher

import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps a list of AppEntry objects and updates each entry's installed flag from item change events
 * and database lookups; launch requests go straight to callbacks.
 */
class AppManager(val launcher: FullCoreComponent, private val callbacks: ShortcutCallback) :
    DataListener {

    /**
     * Entries are only appended and never removed, so every registered entry is matched against
     * each later event, and a duplicate is matched once per copy.
     */
    private val apps: MutableList<AppEntry> = mutableListOf()

    init {
        // Registers this object for onItemsChanged as soon as it is constructed.
        launcher.ratingPrompt.addListener(this)
    }

    fun forwardEvent(componentKey: ComponentKey, rect: Rect, bundle: Bundle?) {
        callbacks.startAppDetails(componentKey, rect, bundle)
    }

    override fun onItemsChanged(
        added: List<ItemInfo>,
        modified: List<ItemInfo>,
        removed: List<ItemInfo>,
    ) {
        // Added and modified items are handled alike: an entry not yet marked installed is
        // rechecked against the database, and only a positive lookup flips it.
        for (info in added + modified) {
            // Only items whose type is 0 are matched against entries.
            if (info.getInfoType() != 0) {
                continue
            }

            for (appListener: AppEntry in apps) {
                if (info.getContainerTitle() == appListener.packageName) {
                    if (!appListener.installed) {
                        launcher.launch {
                            if (checkIfAppExists(appListener.packageName)) {
                                appListener.markInstalled()
                            }
                        }
                    }
                }
            }
        }
        // A removal clears the flag only when a fresh database lookup no longer reports the
        // package.
        for (info in removed) {
            if (info.getInfoType() != 0) {
                continue
            }

            for (appListener: AppEntry in apps) {
                if (info.getContainerTitle() == appListener.packageName) {
                    if (appListener.installed) {
                        launcher.launch {
                            if (!checkIfAppExists(appListener.packageName)) {
                                appListener.markNotInstalled()
                            }
                        }
                    }
                }
            }
        }
    }

    fun forwardEventToFallback(component: ComponentKey, rect: Rect, bundle: Bundle?) {
        callbacks.launchActivity(component, rect, bundle)
    }

    fun getRecentAppIds(): List<Int> {
        // The cutoff is three days before now: 3*24*60*60*1000 = 259,200,000 ms, which still fits
        // in Int before it is subtracted from the Long timestamp.
        val timeToCheckBefore = System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000)
        return launcher.database.itemDao().listIds(timeToCheckBefore, 5)
    }

    fun registerInstallWatcher() {
        AppInstallWatcher(launcher, callbacks)
    }

    fun addAppInstalledListener(entry: AppEntry) {
        apps += entry
        // The first installed state is set asynchronously, so isInstalled can still read false
        // right after this call returns.
        launcher.launch {
            if (checkIfAppExists(entry.packageName)) {
                entry.markInstalled()
            }
        }
    }

    /**
     * Runs the database query on the IO dispatcher and returns the result to the caller's context.
     */
    suspend fun checkIfAppExists(packageName: String): Boolean {
        return withContext(Dispatchers.IO) {
            launcher.database.itemDao().isAnyInstalled(listOf(packageName))
        }
    }

    /**
     * Subclasses can override the mark methods to react to changes, and installed can only be
     * changed through those methods.
     */
    open class AppEntry(val packageName: String) {
        var installed: Boolean = false
            private set

        fun isInstalled() = installed

        open fun markNotInstalled() {
            installed = false
        }

        open fun markInstalled() {
            installed = true
        }
    }

    companion object
}
