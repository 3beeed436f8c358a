/*
 * Holds the current preference session, forwards selections to one optional listener and logs each
 * title once. The notifier, built from the launcher component, is the initial session and is
 * cancelled on clear.
 */
package dralalio.launcher.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import app.launcher.BasePreference
import app.launcher.PreferenceItem
import app.launcher.SettingsNotifier
import app.launcher.SettingsScreen
import app.launcher.logShownMessage

class SettingsViewModel(application: Application) : AndroidViewModel(application), IconSelectionListener {
    private val container: LauncherComponent
    private val shownMessages = mutableSetOf<String>()

    init {
        PreferenceItem.Config.setSpanSize(2)
        PreferenceItem.Config.setMaxLines(4)
        // Set in init before the notifier initializer below reads it, since Kotlin runs
        // initializers in declaration order.
        container = LauncherApplication.getComponent(application)
    }

    private val notifier = SettingsNotifier(container)

    var currentSession: BasePreference = notifier
        private set

    private var listener: IconSelectionListener? = null

    // Each message title is reported only once per view model.
    private fun showMessageOnce(pref: BasePreference) {
        val title = pref.title ?: return
        if (!shownMessages.contains(title)) {
            shownMessages.add(title)
            container.context.logShownMessage(title)
        }
    }

    override fun onCleared() {
        super.onCleared()
        notifier.cancel()
    }

    fun setListener(l: IconSelectionListener?) {
        listener = l
    }
    
    fun clearListener(l: IconSelectionListener?) {
        // Clears only if the caller still owns the slot, so a newer listener stays registered.
        if (listener == l) listener = null
    }

    override fun onItemSelected(move: SettingsScreen.PendingMove) {
        // The session is updated before the listener is called, so a listener reading
        // currentSession sees the new holder.
        currentSession = move.holder
        listener?.onItemSelected(move)
        showMessageOnce(move.holder)
    }
}
