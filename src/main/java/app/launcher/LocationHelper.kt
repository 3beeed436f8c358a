package app.launcher

import dralalio.launcher.core.LauncherComponent

/** Where on the home screen an item was opened, for the open event. */
object LocationHelper {
    fun location(launcher: LauncherComponent, row: BlacklistEntry): String =
        if (row is ItemView) row.clockType.name.lowercase() else launcher.modelManager.currentScreen.item.name.lowercase()
}
