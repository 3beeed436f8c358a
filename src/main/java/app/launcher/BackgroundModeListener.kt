/*
 * Applies a background-mode selection: a -1 entry sets the black-as-dark flag and recreates
 * activities, and the first other value is saved and applied as the night mode.
 */
package app.launcher

import androidx.core.content.edit
import kotlinx.coroutines.launch

internal class BackgroundModeListener(
  private val dialogLambda: ThemeModeBuilder
) : (Collection<Int>) -> Unit {
  override fun invoke(values: Collection<Int>) {
    // if user chose black theme, apply it first and recreate the activities
    val blackAsDark = values.contains(-1)
    // Recreation happens only when the flag changes; the home activity is recreated through an
    // emitted event, and the dialog's activity directly, if it is still alive.
    if (blackAsDark != dialogLambda.themingManager.useBlackAsDarkTheme) {
      dialogLambda.themingManager.useBlackAsDarkTheme = blackAsDark
      val activity = dialogLambda.dialog.get()
      if (activity != null && !activity.isFinishing) {
        dialogLambda.themingManager.launcher.launch {
          dialogLambda.themingManager.launcher.activityEventHub.recreateActivity.emit(RecreateAction.RECREATE_HOME_ACTIVITY)
        }
        activity.recreate()
      }
    }
    for (newValue in values) {
      if (newValue == -1) {
        continue
      }
      if (dialogLambda.theme != newValue) {
        dialogLambda.themingManager.prefs.edit {
          putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", newValue)
        }
        dialogLambda.themingManager.applyNightMode()
      }
      return
    }
    // Reached when values is empty or holds only -1; for [-1], the black flag is still applied
    // before the throw.
    throw NoSuchElementException("Collection contains no element matching the predicate.")
  }
}
