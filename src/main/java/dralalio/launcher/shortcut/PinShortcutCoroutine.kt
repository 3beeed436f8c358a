package dralalio.launcher.shortcut

/**
 * Pins or unpins the item's shortcut through the manager's repository.
 */
internal suspend fun pinShortcut(
    manager: ShortcutManager,
    launcherItem: ShortcutInfo,
    isPinned: Boolean
) {
    val repository = manager.pinManager
    // This runs in the caller's context. The state-change coroutine calls it on IO.
    repository.pinShortcut(launcherItem.key, launcherItem.shortcutId, isPinned)
}
