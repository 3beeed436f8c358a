/*
 * Callback through which the settings view model hands over a selected move.
 */
package dralalio.launcher.settings

import app.launcher.SettingsScreen

interface IconSelectionListener {
    fun onItemSelected(pendingMove: SettingsScreen.PendingMove)
}
