package dralalio.launcher.savesystem

import android.content.SharedPreferences

class BooleanPreference(preferences: SharedPreferences) {
    /**
     * This is read once at construction and is true when the key is absent. Later writes do not
     * change it.
     */
    val enabled = preferences.getBoolean(PreferenceKeys.key, true)

    /** The set-as-default prompt's switch is the update checker's, which the component hands on. */
    lateinit var launcherPrompt: app.launcher.UpdateChecker
    /**
     * launcherPrompt must be assigned before either member is used, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    val isSuppressLauncherPrompt get() = launcherPrompt.isLauncherPromptSuppressed()
    fun setSuppressLauncherPrompt(value: Boolean) = launcherPrompt.setLauncherPromptSuppressed(value)

    /** The update checker writes at once: nothing waits to be applied. */
    fun apply() = Unit
}
