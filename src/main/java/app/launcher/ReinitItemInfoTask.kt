/*
 * Re-reads one kind of stored launcher data (labels, icons, flags or all app properties) from the
 * system and writes it back to the database off the calling thread. A task runs at most once:
 * doInBackground records an update time, then on Dispatchers.Default refreshes app entries, pinned
 * shortcuts and widget labels in that order. Each item found among the currently loaded UI items
 * gets a change queued in the shared ItemChangeTracker. The queued changes are dispatched together
 * only after all three steps return. App entries are processed for every type, shortcuts only for
 * ALL_LABELS or ALL_ICONS, and widgets only for ALL_LABELS.
 */
package app.launcher

import android.content.pm.LauncherActivityInfo
import android.util.SparseArray
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * With startNow false, nothing runs until the caller invokes doInBackground itself, and it may do
 * so only once.
 */
class ReinitItemInfoTask (
    private val launcher: ServiceLocator,
    private val reinitType: ReinitType,
    startNow: Boolean = true)
{
    enum class ReinitType {
        ALL_LABELS,
        ALL_ICONS,
        APP_ICONS,
        APP_ICONS_WITHOUT_LAUNCHER_ICON,
        APP_FLAGS,
        APP_ALL_PROPERTIES
    }

    private var started = false
    /**
     * Read at construction, before doInBackground records a new update time, so the initializer
     * receives the previous time.
     */
    private val loadTime = SystemStateTracker.getLastUpdateTime(launcher)
    private val iconCache = SystemStateTracker(launcher)
    private val database = launcher.database
    private val updater = ItemChangeTracker(launcher)
    private val labelFormatter = LabelFormatter(launcher)

    init
    {
        if (startNow) launcher.launch { doInBackground() }
    }

    private fun updateShortcutItems()
    {
        if (reinitType == ReinitType.ALL_LABELS
            || reinitType == ReinitType.ALL_ICONS)
        {
            val dao = database.shortcutDao()
            val itemDao = launcher.ratingPrompt.getShortcuts()
            val shortcutsQuery = dao.getPinnedShortcuts()
            val map = ShortcutMapper(launcher)
            val appShortcutsByKey: Map<String?, ShortcutInfo3> =
                if (SdkVersionFlags.isAtLeastNougatMr1) {
                    launcher.preferenceStore2.getShortcutsForUser(launcher.userCache.currentUser).associateBy { it.getId() }
                } else {
                    emptyMap()
                }
            // Runs before the empty check, but it only has an effect when shortcuts exist, since
            // the write-back happens later in this method.
            if (!launcher.iconManager.reshapeNonAdaptiveIcons) {
                shortcutsQuery.forEach {
                    if(it.iconColor == 0) it.timeStamp = 0
                }
            }
            // With no pinned shortcuts the method returns before any DAO write or change is
            // queued.
            if (shortcutsQuery.isEmpty()) return
            shortcutsQuery.forEach { item ->
                val badgedInfo: ShortcutInfo3? = appShortcutsByKey[item.shortcutId]
                when (reinitType) {
                    ReinitType.ALL_LABELS -> {
                        if (badgedInfo != null) {
                            val label: String? = badgedInfo.longLabel?.toString()
                            // With flag bit 0x80 set, for example flags 0x81, the system label
                            // goes to originalLabel and the displayed label is left alone.
                            if (item.flags and 0x80 != 0) {
                                item.originalLabel = badgedInfo.getLabel()
                            } else item.label = badgedInfo.getLabel()
                            // longLabel is overwritten only when it differs from the short label,
                            // so an equal long label keeps whatever was stored.
                            if (badgedInfo.getLabel() != label)
                                item.longLabel = label
                        }
                        item.normalizedLabel = labelFormatter.normalize(item.label)
                    }
                    ReinitType.ALL_ICONS ->
                        map.applyIcon(item, badgedInfo, false)
                    else -> throw SwitchCaseException(reinitType)
                }
                // A linear search of the loaded shortcuts for each row; rows that are not loaded
                // are still saved but queue no change.
                val loadedShortcut = itemDao.firstOrNull { it.info.id == item.id }
                if (loadedShortcut != null) {
                    updater.addChange(ItemChangeTracker.ShortcutItemChange(loadedShortcut, item), true)
                }
            }
            // Every pinned row is written back, including rows with no matching system shortcut.
            dao.updateShortcuts(shortcutsQuery)
        }
    }

    private fun updateWidgetLabels()
    {
        if (reinitType == ReinitType.ALL_LABELS)
        {
            val widgetDao = database.widgetDao()
            val widgets = widgetDao.getAll()
            val gridCellInfos = launcher.ratingPrompt.getWidgets()
            widgets.forEach {daggerWidget ->
                daggerWidget.description = labelFormatter.normalize(daggerWidget.iconUri) // the label column
                val cellInfo = gridCellInfos.firstOrNull { info ->
                    info.info.id == daggerWidget.widgetId
                }
                if (cellInfo != null) {
                    updater.addChange(ItemChangeTracker.WidgetItemChange(cellInfo, daggerWidget), false)
                }
                widgetDao.insert(daggerWidget) // replaces the stored row
            }
        }
    }

    private suspend fun updateApps()
    {
        val dao = database.itemDao()
        val appsList = launcher.preferenceStore2.getActivitiesForPackage()
        val appsMap = HashMap<ItemKey, LauncherActivityInfo>(appsList.size)
        val array = dao.getAllEntries()
        val daggerItemGroupedMap = SparseArray<HiddenItem>(array.size)
        val initializer = AppEntityInitializer(launcher, emptyList(), loadTime, labelFormatter)
        // The key pairs the flattened component name with the user serial number, matching how
        // stored entries are keyed below.
        appsList.forEach { appsMap[ItemKey(it.componentName.flattenToString(), launcher.userCache.getSerialNumber(it.user))] = it }
        if (reinitType == ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON) {
            // Skip the entry of the launcher icon.
            var launcherItemKey = ItemKey(
                android.content.ComponentName(launcher.context, dralalio.launcher.ui.HomeActivity::class.java).flattenToString(),
                launcher.userCache.getSerialNumber(launcher.userCache.currentUser)
            )
            // With the launcher's own entry removed, its stored row is neither refreshed nor given
            // a change.
            appsMap.remove(launcherItemKey)
        }
        array.forEachIndexed { index, item ->
            val key = ItemKey(android.content.ComponentName(item.packageName, item.className).flattenToString(), item.user)
            appsMap[key]?.let { value ->
                when (reinitType) {
                    ReinitType.ALL_LABELS -> initializer.applyLabel(value, item)
                    ReinitType.ALL_ICONS, ReinitType.APP_ICONS, ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON -> initializer.refreshIcon(value, item)
                    ReinitType.APP_FLAGS -> initializer.refreshAppFlags(
                        value,
                        item
                    )
                    // This case replaces the array element, so the put below stores the newly
                    // created entity instead of the old one.
                    ReinitType.APP_ALL_PROPERTIES -> array[index] = initializer.createEntity(value, item.version, true)
                }
                // Keyed by item.version, which is later matched against each loaded slot's
                // info.id.
                daggerItemGroupedMap.put(item.version, array[index])
            }
        }
        // Null slots and slots whose id has no refreshed entry are skipped.
        launcher.ratingPrompt.getAppSlots().forEach { loadedItem ->
            loadedItem?.let {
                daggerItemGroupedMap[loadedItem.info.id]
            }?.let { dbItem ->
                updater.addChange(ItemChangeTracker.AppItemChange(loadedItem, dbItem), true)
            }
        }
        // All entries are written back, so unmatched ones are saved unchanged.
        array.forEach(dao::updateEntry)
    }

    suspend fun doInBackground()
    {
        // A second call, including one after startNow already launched the task, throws.
        if(started)
            throw IllegalStateException("Check failed.")
        started = true
        val message = "doInBackground: reinitializationType=${reinitType})"
        SystemStateTracker.recordUpdateTime(launcher)
        // The three steps run one after another, and their order is fixed by this block.
        withContext(Dispatchers.Default) {
            updateApps()
            updateShortcutItems()
            updateWidgetLabels()
        }
        // Runs back on the caller's context once all database work has finished.
        updater.dispatchChanges()
        if (reinitType == ReinitType.ALL_LABELS) iconCache.saveState()
    }
}
