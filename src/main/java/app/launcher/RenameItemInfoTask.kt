/*
 * Renames an app or shortcut item: creating the task launches a coroutine on the launcher's scope
 * that runs execute on the IO dispatcher and then dispatches the tracked changes. execute loads
 * the stored entry, applies the label, saves it and records the change; getLabel reads the current
 * label for the same two item kinds.
 */
package app.launcher

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.shortcut.ShortcutInfo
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
      // dispatchChanges runs after withContext returns, so it executes on the scope's own
      // dispatcher rather than on IO.
      withContext(Dispatchers.IO) { execute() }.dispatchChanges()
    }
  }

  fun execute(): ItemChangeTracker {
    val tracker = ItemChangeTracker(launcher)

    when (val entry = item) {
      is AppItem -> {
        val dao = launcher.database.itemDao()
        val appLabelBuilder = AppEntityInitializer(launcher)

        val customEntry = dao.getEntry(item.info.id)
        // When no stored entry or activity info is found, nothing is written and the tracker is
        // returned empty.
        if (customEntry != null) {
          val activityInfo = launcher.preferenceStore2.findActivityInfo(entry.appInfo)
          if (activityInfo != null) {
            appLabelBuilder.updateApp(activityInfo, customEntry, label)

            // Only the database write is guarded; on failure the exception is reported and no
            // change is recorded.
            try {
              dao.updateEntry(customEntry)
              tracker.addChange(ItemChangeTracker.AppItemChange(entry, customEntry), true)
            } catch (e: Exception) {
              ErrorReporter.reportException(e)
            }
          }
        }
      }

      is ShortcutInfo -> {
        val dao = launcher.database.shortcutDao()
        // Here the lookup, label update and insert share one try, so any failure among them skips
        // recording the change.
        try {
          val customEntry = dao.getShortcutAt(item.info.id)
          if (customEntry != null) {
            val builder = ShortcutMapper(launcher)
            builder.applyCustomLabel(customEntry, label)
            dao.insertShortcut(customEntry)
            tracker.addChange(ItemChangeTracker.ShortcutItemChange(entry, customEntry), true)
          }
        } catch (e: Exception) {
          ErrorReporter.reportException(e)
        }
      }

      else -> throw SwitchCaseException(item.toString())
    }

    return tracker
  }

  companion object {
    /**
     * An app without activity info yields an empty label, while a missing shortcut entity throws.
     */
    fun getLabel(launcher: LauncherComponent, item: ItemInfo): String {
      return when (item) {
        is AppItem -> launcher.preferenceStore2.findActivityInfo(item.appInfo)?.label?.toString() ?: ""
        is ShortcutInfo -> {
          val shortcut = launcher.database.shortcutDao().getShortcutAt(item.info.id)
            ?: error("Shortcut entity null")
          // Prefers originalLabel, falling back to label when it is null.
          shortcut.originalLabel ?: shortcut.label
        }
        else -> throw SwitchCaseException(item.toString())
      }
    }
  }
}
