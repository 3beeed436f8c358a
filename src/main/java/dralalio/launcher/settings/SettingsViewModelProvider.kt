/*
 * Dialog host that can also supply a SettingsViewModel.
 */
package dralalio.launcher.settings

import dralalio.launcher.dialog.DialogHost

interface SettingsViewModelProvider : DialogHost {
    fun settingsViewModel(): SettingsViewModel
}
