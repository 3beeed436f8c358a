/*
 * Builds a single-choice dialog for dark text modes 0 to 2 with the current mode preselected; a
 * changed choice is passed to ThemingManager, persisted, and the home activity is recreated only
 * when isDarkText changes.
 */
package app.launcher

import androidx.core.content.edit
import dralalio.launcher.dialog.SelectionDialog
import kotlinx.coroutines.launch

internal class TextColorDialogLambda(
  private val themingManager: ThemingManager,
  private val currentMode: Int
) : (SelectionDialog<Int>.Builder) -> Unit {
  override fun invoke(builder: SelectionDialog<Int>.Builder) {
    builder.setTitle(R.string.theme_dark_text)
    for (mode in listOf(0, 1, 2)) {
      builder.addRadioButton(mode, title = themingManager.getDarkModeText(mode))
    }
    builder.updateSelection(currentMode)
    builder.onSelectionComplete { values ->
      require(values.size == 1)
      // Read before updateDarkText so the check below can tell whether the text color changed; a
      // new mode that gives the same isDarkText skips recreation.
      val oldValues = themingManager.isDarkText
      val newValue = values.first()
      if (currentMode != newValue) {
        themingManager.updateDarkText(newValue)
        themingManager.prefs.edit {
          putInt("dralalio.launcher.key.DARK_TEXT_MODE", newValue)
        }

        // Recreate the HomeActivity only if the text color has changed
        if (oldValues != themingManager.isDarkText) {
          themingManager.launcher.launch {
            themingManager.launcher.activityEventHub.recreateActivity.emit(RecreateAction.RECREATE_HOME_ACTIVITY)
          }
        }
      }
    }
  }
}
