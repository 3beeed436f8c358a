package app.launcher

import androidx.core.content.edit
import kotlinx.coroutines.launch

internal class BackgroundModeListener(
  private val dialogLambda: BackgroundModeDialogLambda
) : (Collection<Int>) -> Unit {
  override fun invoke(values: Collection<Int>) {
    // if user chose black theme, apply it first and recreate the activities
    val blackAsDark = values.contains(-1)
    if (blackAsDark != dialogLambda.themingManager.useBlackAsDarkThemeOf) {
      dialogLambda.themingManager.useBlackAsDarkThemeOf = blackAsDark
      val activity = dialogLambda.activity.get()
      if (activity != null && ThemingManager.canRecreate(activity)) {
        dialogLambda.themingManager.launcher.launch {
          dialogLambda.themingManager.launcher.app.themeRecreator.recreate(RecreateTarget.RECREATE_HOME_ACTIVITY)
        }
        activity.recreate()
      }
    }
    for (newValue in values) {
      if (newValue == -1) {
        continue
      }
      if (dialogLambda.currentMode != newValue) {
        dialogLambda.themingManager.prefs.edit {
          putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", newValue)
        }
        dialogLambda.themingManager.applyNightModeFor()
      }
      return
    }
    throw NoSuchElementException("Collection contains no element matching the predicate.")
  }
}
