package app.launcher

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.settings.SettingsViewModelProvider

/** The settings' root section: its children are the sections that the root screen lists. */
typealias SettingsNotifier = SettingsRootScreen

/**
 * One settings screen shown in the settings activity's container: [move]'s screen in a list; a tap
 * on a sub-screen's row moves to the section that built it, back moves to the screen it came from.
 */
open class SettingsScreen(
    protected val settings: SettingsViewModelProvider,
    val move: PendingMove,
    private val isRoot: Boolean = false,
) {
    /** A section ([holder]) and the screen that it built. */
    class PendingMove(val holder: BasePreference, val screen: PreferenceScreen, val parent: PendingMove? = null)

    protected val list: View = RecyclerView(settings.container.context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = PreferenceItemAdapter(move.screen, settings.appComponent.preferences) { screen ->
            val holder = move.holder.findChild(screen.key) ?: move.holder
            settings.settingsViewModel().onItemSelected(PendingMove(holder, screen, move))
        }
    }

    init {
        settings.container.addView(list)
        move.holder.onBind()
    }

    fun animateIn() {
        list.alpha = 0f
        list.animate().alpha(1f)
    }

    open fun animateOut() {
        settings.container.removeView(list)
    }

    /** The screen shows its values again (on return to the activity). */
    fun refreshSection() {
        move.screen.start()
        move.holder.onBind()
    }

    /** Back: to the screen that this one was opened from; false on the first screen. */
    fun performSectionAction(): Boolean {
        val parent = move.parent ?: return false
        if (isRoot) return false
        settings.settingsViewModel().onItemSelected(parent)
        return true
    }
}

/** A section whose title is the id that its screen is logged under. */
abstract class BasePreferenceScreen(appCore: dralalio.launcher.core.LauncherComponent, key: String) : BasePreference(appCore, key) {
    open val screenId: String? get() = null

    override val title: String? get() = screenId

    /** Adds the pro check to a switch that only pro users may turn on. */
    fun addDescriptionListener(preference: de.Maxr1998.modernpreferences.preferences.xsOLTBRsQzwPf8qkUg, title: Int, subtitle: Int) =
        preference.onCheckedChangeRequirePro(title, subtitle)
}
