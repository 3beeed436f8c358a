package dralalio.launcher.shortcut

/**
 * Pins or unpins the item's shortcut through the manager's repository.
 */
internal suspend fun pinShortcut(
    manager: ShortcutManager,
    launcherItem: ShortcutInfo,
    isPinned: Boolean
) {
    val repository = manager.repository
    repository.setPinned(launcherItem.user, launcherItem.shortcutId, isPinned)
}
