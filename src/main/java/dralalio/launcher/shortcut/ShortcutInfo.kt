/*
 * Wraps a stored shortcut row as a launcher item. The constructor hands ItemInfo the package, the
 * user and an entry key built from the row id and kind 2, and then loadFromData copies the type,
 * flags, label, rank and launch intents from the entity. onOpen branches on actionType:
 * launcher-API shortcuts go through shortcutManager, intent lists are started directly or queued,
 * and call actions go to the toolbar controller. The icon is read from the database by id only
 * when it is asked for. loadFromData can refresh the same object later, but only with a row that
 * has the same shortcutId.
 */
package dralalio.launcher.shortcut

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.launcher.ActivityStarter
import app.launcher.ErrorReporter
import app.launcher.ItemInfo
import app.launcher.BlacklistEntry
import app.launcher.PackageUser
import app.launcher.EntryKey
import app.launcher.screenBounds
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import java.net.URISyntaxException
import kotlinx.coroutines.launch

class ShortcutInfo(
  core: CoreComponent,
  entity: ShortcutEntity
) : ItemInfo(
  core,
  PackageUser(
    core, entity.packageName, entity.user
  ),
  EntryKey(
    entity.id,
    2
  )
) {

  val shortcutId = entity.shortcutId
  /** How often the shortcut was opened (its row's usage column). */
  val usageCount = entity.usage
  /**
   * Read from the container on each access, not cached.
   */
  val packageName get() = getContainer().packageName
  var flags = 0; private set
  var actionType = 0; private set

  internal var isAvailable = true
  private var intents = emptyArray<Intent>()

  init {
    // This runs after shortcutId is set above, so the id check in loadFromData compares against
    // the real id.
    loadFromData(entity)
  }

  /**
   * Returns true only when a CALL_PHONE request was started. That needs a device from Marshmallow
   * up to but not including Nougat MR1, an implicit ACTION_CALL intent, no granted permission and
   * telephony present. The request runs in core's coroutine scope, so the launch is not retried
   * here.
   */
  private fun requestPermissionIfRequired(core: CoreComponent, intent: Intent): Boolean {
    if (SdkVersionFlags.isAtLeastNougatMr1 ||
      !SdkVersionFlags.isAtLeastMarshmallow ||
        intent.component != null || intent.action != Intent.ACTION_CALL) return false

    val permissionManager = core.permissionManager
    if (permissionManager.hasPermission(Manifest.permission.CALL_PHONE)) {
      return false
    } else if (!permissionManager.hasTelephony()) {
      return false
    }

    core.launch {
      permissionManager.requestPermission(Manifest.permission.CALL_PHONE)
    }

    return true
  }

  val isCallAction get() = actionType == 3

  /** Whether the shortcut opens a folder of items; the stored rows hold none. */
  fun isFolder() = false

  // bit 2 of the flags marks a dynamic shortcut
  fun isDynamic() = flags and 2 == 2

  /**
   * A missing row, a null icon blob or any exception from the query all give null instead of
   * throwing.
   */
  override fun createIcon(): Drawable? {
    val bytes = try {
      app.database.shortcutDao().getShortcutAt(info.id)
    } catch (ex: Exception) {
      null
    }?.icon

    return if (bytes != null) AdaptiveIconManager.decodeBitmapDrawable(bytes) else null
  }

  override fun isDeletable() = isVisible()

  override fun isPersistable() = true
  override fun canDrag() = true
  override fun canPin() = true

  override fun onOpen(
    launcher: LauncherComponent,
    view: View?,
    cellLayout: BlacklistEntry?,
    options: Bundle?
  ) {
    // An unavailable shortcut never launches; the user sees an error instead.
    if (!isAvailable) {
      launcher.shortcutManager.showShortcutErrorMessage(this)
      return
    }

    // action types: 0 launcher API shortcut, 1 activity intents, 2 legacy intent, 3 call action
    when (actionType) {
      0 -> {
        if (SdkVersionFlags.isAtLeastNougatMr1) {
          // The cell layout opens only if startShortcut reports success. When the container has no
          // user, the current user is used. Below Nougat MR1 this branch does nothing.
          if (launcher.shortcutManager.startShortcut(
              getContainerTitle(),
              shortcutId,
              view?.screenBounds,
              ViewAnimations.makeClipRevealOptions(view),
              getContainer().user ?: launcher.userCache.currentUser)) {

            cellLayout?.let { open(launcher, it) }
          }
        }
      }
      2 -> {
        if (intents.isEmpty()) {
          ErrorReporter.reportUnknownError(context, RuntimeException("no intent found"))
          return
        }
        // Only the first parsed intent is queued.
        launcher.shortcutManager.enqueueLegacyIntent(intents.first())
        cellLayout?.let { open(launcher, it) }
      }
      1 -> {
        try {
          // In the normal case the first intent carries FLAG_ACTIVITY_NEW_TASK, which loadFromData
          // adds.
          if (intents.size == 1) ActivityStarter.startActivity(context, intents.first(), options)
          else ActivityStarter.startActivities(context, intents, options)

          cellLayout?.let { open(launcher, it) }
        } catch (ex: ActivityNotFoundException) {
          ex.printStackTrace()
          ErrorReporter.showLaunchError(context)
        } catch (ex: SecurityException) {
          // A single intent whose permission request was started shows no error. Otherwise the
          // failure is reported.
          if (intents.size != 1 || !requestPermissionIfRequired(app, intents.first())) {
            ex.printStackTrace()
            ErrorReporter.showLaunchError(context)
          }
        } catch (ex: Exception) {
          ex.printStackTrace()
          ErrorReporter.showLaunchError(context)
        }
      }
      3 -> {
        if (view != null) {
          launcher.toolbarController.handleShortcutClick(this, view)
        } else {
          ErrorReporter.showUnknownError(context)
        }
      }
      else -> throw SwitchCaseException(actionType)
    }
  }

  override fun isDragging(): Boolean {
    // Flag value 0x40 set means the item counts as dragging.
    return flags and 0x40 == 64
  }

  fun loadFromData(entity: ShortcutEntity) {
    // Throws IllegalArgumentException when the row belongs to another shortcut.
    require(entity.shortcutId == shortcutId) { "Shortcut id doesn't match" }

    actionType = entity.type
    flags = entity.flags
    // The alphabet section is built from the normalized label.
    super.bind(
        entity.id, entity.label, entity.normalizedLabel,  null, 0,
        AlphabetSection(entity.normalizedLabel), entity.rank, 0)

    // bit 8 of the rank marks the shortcut as unavailable
    isAvailable = !(entity.flags and 8 == 8)

    // An empty string keeps the previous intents, which is an empty array on first load.
    if (entity.launchIntents.isNotEmpty()) {
      // Each line is parsed as an intent URI, and lines that fail to parse are dropped. The index
      // is the line's own index, so if the first of two lines is malformed, the result is one
      // intent without FLAG_ACTIVITY_NEW_TASK.
      intents = entity.launchIntents.split("\n")
        .mapIndexedNotNull { index, uri ->
          try {
            Intent.parseUri(uri, 0).apply {
              if (index == 0) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
          } catch (ex: URISyntaxException) {
            null
          }
        }.toTypedArray()
    }
  }

  override fun onItemRemoved(launcher: LauncherComponent) {
    // The dialog text depends on isCallAction. Confirming calls pinShortcut with this item.
    openRemoveConfirmationDialog(if (isCallAction) R.string.dialog_shortcut_call_delete_remove
        else R.string.dialog_shortcut_delete_remove) { _, _ ->
      launcher.shortcutManager.pinShortcut(this)
    }
  }

  override fun toString(): String {
    return "Hg/l3gm+ZuAGdVIL(${super.toString()} Pg/l3gm+ZuAGfw='$shortcutId')"
  }
}
