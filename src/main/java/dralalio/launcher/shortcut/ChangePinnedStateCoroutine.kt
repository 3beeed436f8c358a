package dralalio.launcher.shortcut

import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Changes the pinned state of a shortcut item.
 *
 * Items with action type 0 are pinned through the manager's repository when
 * [SdkVersionFlags.isAtLeastNougatMr1] is set. Otherwise the database is updated
 * and the recorded changes are dispatched.
 */
internal class ChangePinnedStateCoroutine(
    private val manager: ShortcutManager,
    private val launcherItem: ShortcutInfo,
    private val isPinned: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Both checks must hold. Any other action type, or an older SDK, goes through the database
        // path.
        if (launcherItem.actionType == 0
            && SdkVersionFlags.isAtLeastNougatMr1
        ) {
            withContext(Dispatchers.IO) { pinShortcut(manager, launcherItem, isPinned) }
        } else {
            val tracker = withContext(Dispatchers.IO) {
                updateShortcutDatabase(manager, launcherItem, isPinned)
            }
            // This runs after the IO block returns, so changes are dispatched on the caller's
            // dispatcher, not IO.
            tracker.dispatchChanges()
        }
    }
}
