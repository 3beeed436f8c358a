package app.launcher

import android.content.Intent

interface ShortcutResolver {
  fun matches(choice: Choice): Boolean
  fun resolve(choice: Choice, host: ActionRow.ItemHost): ActionRow

  /**
   * The infix and binds tighter than !=, so this tests the masked flag bit.
   */
  companion object {
    /** The Tasker edit intent came back from the recent apps, already handled. */
    fun isEditSetting(intent: Intent): Boolean =
      intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
  }
}
