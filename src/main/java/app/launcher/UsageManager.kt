/*
 * Ranks the most used apps off the main thread, saves the ranking's count to preferences and
 * replaces the apps feed with the ranked apps. Construction registers the instance with the
 * activity event hub and the share model's change listeners. Reranking runs on explicit update
 * calls, on position changes and on timeout calls at least two hours apart.
 */
package app.launcher

import android.text.format.DateUtils
import androidx.core.content.edit
import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsageManager(private val launcher: FullCoreComponent) : FilteredListObserver(9), ScrollbarCallback {
    private var lastUpdateTime: Long = 0

    init {
        launcher.activityEventHub.registry.addListener(this)
        launcher.shareModel.changeListeners += this
    }

    val highUsageCount: Int
        get() = launcher.preferences.getInt(KEY_HIGH_USAGE_COUNT, 0)

    override fun setTimeout(arg: Long) {
        // Every rerank resets lastUpdateTime, so timeout calls less than two hours later do
        // nothing.
        if(arg - lastUpdateTime >= 2 * DateUtils.HOUR_IN_MILLIS)
            updateMostUsedApps()
    }

    fun update() = updateMostUsedApps()

    fun updateMostUsedApps() {
        lastUpdateTime = System.currentTimeMillis()
        launcher.launch {
            val mostUsedApps = MostUsedApps(launcher)
            // Ranking runs on the Default dispatcher; the preference write and feed replacement
            // wait for its result.
            val r = withContext(Dispatchers.Default) {
                mostUsedApps.rankApps()
            }
            launcher.preferences.edit {
                putInt(KEY_HIGH_USAGE_COUNT, r.count)
            }
            launcher.shareModel.appsFeed.replaceItems(r.apps)
        }
    }

    override fun onPositionChanged(position: Int) {
        super.onPositionChanged(position)
        updateMostUsedApps()
    }

    override fun onItemsChanged(ignored1: List<ItemInfo>, ignored2: List<ItemInfo>, ignored3: List<ItemInfo>) { }

    val isHeavyUser: Boolean
        get() = highUsageCount / 128f > 25

    companion object {
        private const val KEY_HIGH_USAGE_COUNT = "dralalio.launcher.key.HIGH_USAGE_COUNT_v2"
    }
}
