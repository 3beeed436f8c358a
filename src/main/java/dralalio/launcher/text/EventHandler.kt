/*
 * Turns a picked font option into an action: standard types 1 and 3 open dialogs at once, and any
 * other new choice runs in a launcher coroutine that either changes the font type and restarts, or
 * installs a history file.
 */
package dralalio.launcher.text

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles a font option picked in the chooser.
 *
 * Option types 1 and 3 open further dialogs right away. Any other option that differs from
 * [currentOption] is applied after a short delay.
 */
class EventHandler(
    val fontManager: FontManager,
    val launcher: LauncherComponent,
    val currentOption: StandardFontOption,
) : (FontOption) -> Unit {

    override fun invoke(option: FontOption) {
        if (option is StandardFontOption) {
            val fontType = option.fontType
            if (fontType == 1) {
                launcher.dialogManager.show(HybridModeSetup(this))
                return
            }
            if (fontType == 3) {
                fontManager.showInfoDialogFor(launcher)
                return
            }
        }
        // The check uses equals, so picking the option already in use does nothing and schedules
        // nothing.
        if (currentOption == option) {
            return
        }
        launcher.launch {
            delay(300)
            if (option is StandardFontOption) {
                val currentType = fontManager.getFontTypeFor()
                val fontType = option.fontType
                // The stored type is read again after the delay, and if it already matches, both
                // the apply and the restart are skipped.
                if (currentType == fontType) return@launch
                fontManager.applyFontTypeFor(fontType)
                fontManager.restartAfterFontChangeFor()
            } else if (option is FontHistoryOption) {
                if (fontManager.getPurchaseManager().getPurchaseFlags().enabled) {
                    fontManager.installFontFileFor(option.file)
                } else {
                    fontManager.showConfirmDialogFor(launcher)
                }
            }
        }
    }
}
