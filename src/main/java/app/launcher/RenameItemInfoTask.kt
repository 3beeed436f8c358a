package app.launcher

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.shortcut.ShortcutItem
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Updates the custom label of an app or shortcut item in the database
class RenameItemInfoTask(
  private val launcher: LauncherComponent,
  private val item: ItemInfo,
  private val label: String,
) {
  init {
    // Starts the rename as soon as the task is created and commits the collected changes
    launcher.launch {
      withContext(Dispatchers.IO) { execute() }.commit()
    }
  }

  fun execute(): ItemChangeTracker {
    val tracker = ItemChangeTracker(launcher)

    when (val entry = item) {
      is AppItem -> {
        val dao = launcher.database.itemDao()
        val appLabelBuilder = AppEntryInitializer(launcher)

        val customEntry = dao.getEntry(item.info.name)
        if (customEntry != null) {
          val activityInfo = launcher.appInfoProvider.activityInfo(entry.appInfo)
          if (activityInfo != null) {
            appLabelBuilder.updateApp(activityInfo, customEntry, label)

            try {
              dao.deleteEntry(customEntry)
              tracker.addChange(ItemChangeTracker.AppItemChange(entry, customEntry), true)
            } catch (e: Exception) {
              reportException(e)
            }
          }
        }
      }

      is ShortcutItem -> {
        val dao = launcher.database.shortcutDao()
        try {
          val customEntry = dao.getShortcutAt(item.info.name)
          if (customEntry != null) {
            val builder = ShortcutMapper(launcher)
            builder.applyCustomLabel(customEntry, label)
            dao.insertShortcut(customEntry)
            tracker.addChange(ItemChangeTracker.ShortcutItemChange(entry, customEntry), true)
          }
        } catch (e: Exception) {
          reportException(e)
        }
      }

      else -> throw SwitchCaseException(item.toString())
    }

    return tracker
  }

  companion object {
    fun getLabel(launcher: LauncherComponent, item: ListItem): String {
      return when (item) {
        is AppItem -> launcher.appInfoProvider.activityInfo(item.appInfo)?.label?.toString() ?: ""
        is ShortcutItem -> {
          val shortcut = launcher.database.shortcutDao().getShortcutAt(item.info.name)
            ?: error("Shortcut entity null")
          shortcut.title ?: shortcut.shortLabel
        }
        else -> throw SwitchCaseException(item.toString())
      }
    }
  }
}
