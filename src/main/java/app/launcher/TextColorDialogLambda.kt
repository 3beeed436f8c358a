package app.launcher

import androidx.core.content.edit
import dralalio.launcher.dialog.SelectionDialog
import kotlinx.coroutines.launch

internal class TextColorDialogLambda(
  private val themingManager: ThemingManager,
  private val currentMode: Int
) : (SelectionDialog.Builder<Int>) -> Unit {
  override fun invoke(builder: SelectionDialog.Builder<Int>) {
    builder.setTitle(R.string.theme_dark_text)
    for (mode in listOf(0, 1, 2)) {
      builder.singleSelection(mode, labelRes = themingManager.getDarkModeTextFor(mode))
    }
    builder.updateSelection(currentMode)
    builder.showDialog { values ->
      require(values.size == 1)
      val oldValues = themingManager.isDarkText
      val newValue = values.first()
      if (currentMode != newValue) {
        themingManager.textMode = newValue
        themingManager.prefs.edit {
          putInt("dralalio.launcher.key.DARK_TEXT_MODE", newValue)
        }

        // Recreate the HomeActivity only if the text color has changed
        if (oldValues != themingManager.isDarkText) {
          themingManager.launcher.launch {
            themingManager.launcher.app.themeRecreator.recreate(RecreateTarget.RECREATE_HOME_ACTIVITY)
          }
        }
      }
    }
  }
}
