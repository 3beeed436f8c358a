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
    private val loadTime = SystemStateTracker.currentState(launcher)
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
            val itemDao = launcher.coreComponent.iconDao()
            val shortcutsQuery = dao.getPinnedShortcuts()
            val map = ShortcutMapper(launcher)
            val appShortcutsByKey: Map<String?, ShortcutInfo3> =
                if (SdkVersionFlags.isAtLeastNougatMr1) {
                    launcher.launcherApps.getShortcutsForUser().associateBy { it.key }
                } else {
                    emptyMap()
                }
            if (!launcher.launcherApps.isAdaptiveIcons()) {
                shortcutsQuery.forEach {
                    if(it.priority == 0) it.lastModified = 0
                }
            }
            if (shortcutsQuery.isEmpty()) return
            shortcutsQuery.forEach { item ->
                val badgedInfo: ShortcutInfo3? = appShortcutsByKey[item.packageName]
                when (reinitType) {
                    ReinitType.ALL_LABELS -> {
                        if (badgedInfo != null) {
                            val label: String? = badgedInfo.longLabel?.toString()
                            if (item.flags and 0x80 != 0) {
                                item.label = badgedInfo.getId()
                            } else item.title = badgedInfo.getId()
                            if (badgedInfo.getId() != label)
                                item.shortcutTarget = label
                        }
                        item.description = labelFormatter.format(item.position)
                    }
                    ReinitType.ALL_ICONS ->
                        map.applyIcon(item, badgedInfo, false)
                    else -> throw SwitchCaseException(reinitType)
                }
                val loadedShortcut = itemDao.firstOrNull { it.info.id == item.intentUri }
                if (loadedShortcut != null) {
                    updater.changed(ItemChangeTracker.AppItemChange(loadedShortcut, item), true)
                }
            }
            dao.updateShortcuts(shortcutsQuery)
        }
    }

    private fun updateWidgetLabels()
    {
        if (reinitType == ReinitType.ALL_LABELS)
        {
            val widgetDao = database.widgetDao()
            val widgets = widgetDao.getWidgets()
            val gridCellInfos = launcher.coreComponent.widgetContainers
            widgets.forEach {daggerWidget ->
                val cell = daggerWidget.iconPath
                daggerWidget.description = labelFormatter.format(cell)
                val cellInfo = gridCellInfos.firstOrNull { info ->
                    info.info.id == daggerWidget.widgetId
                }
                if (cellInfo != null) {
                    updater.changed(ItemChangeTracker.WidgetItemChange(cellInfo, daggerWidget), false)
                }
                widgetDao.deleteWidget(daggerWidget)
            }
        }
    }

    private suspend fun updateApps()
    {
        val dao = database.itemDao()
        val appsList = launcher.launcherApps.launchIntentOf()
        val appsMap = HashMap<ItemKey, LauncherActivityInfo>(appsList.size)
        val array = dao.all()
        val daggerItemGroupedMap = SparseArray<HiddenItem>(array.size)
        val initializer = AppEntityInitializer(launcher, emptyList(), loadTime, labelFormatter)
        appsList.forEach { appsMap[ItemKey(it)] = it }
        if (reinitType == ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON) {
            // Skip the entry of the launcher icon.
            var launcherItemKey = ItemKey(
                LauncherActivityInfoDefaults.packageName,
                launcher.settings.packageName
            )
            appsMap.remove(launcherItemKey)
        }
        array.forEachIndexed { index, item ->
            val key = ItemKey(launcher, item)
            appsMap[key]?.let { value ->
                when (reinitType) {
                    ReinitType.ALL_LABELS -> initializer.applyLabel(value, item)
                    ReinitType.ALL_ICONS, ReinitType.APP_ICONS, ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON -> initializer.refreshIcon(value, item)
                    ReinitType.APP_FLAGS -> initializer.refreshAppFlags(
                        value,
                        item
                    )
                    ReinitType.APP_ALL_PROPERTIES -> array[index] = initializer.reinitItem(value, item, true)
                }
                daggerItemGroupedMap.put(item.id, item)
            }
        }
        launcher.coreComponent.apps.forEach { loadedItem ->
            loadedItem?.let {
                daggerItemGroupedMap[loadedItem.info.id]
            }?.let { dbItem ->
                updater.changed(ItemChangeTracker.AppItemChangeAll(loadedItem, dbItem), true)
            }
        }
        dao.delete(*array)
    }

    suspend fun doInBackground()
    {
        if(started)
            throw IllegalStateException("Check failed.")
        started = true
        val message = "doInBackground: reinitializationType=${reinitType})"
        SystemStateTracker.loadIcons(launcher)
        withContext(Dispatchers.Default) {
            updateApps()
            updateShortcutItems()
            updateWidgetLabels()
        }
        updater.dispatchChanges()
        if (reinitType == ReinitType.ALL_LABELS) iconCache.saveState()
    }
}
