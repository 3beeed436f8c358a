/*
 * Shows one settings screen at a time inside a single container and swaps the active screen
 * whenever a selection is reported. onCreate builds the first screen from the view model's current
 * session, starts it, and then registers the activity as the view model's listener. onItemSelected
 * animates the old screen out and builds and animates in the next one. Back presses go first to
 * the base class, then to the active screen, and only then close settings.
 */
package dralalio.launcher.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.activity.viewModels

import app.launcher.ChildItem
import app.launcher.SettingsScreen

import dralalio.launcher.R
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.BaseFragment

// Hosts the settings screens; the current screen is replaced in place.
class SettingsActivity : BaseActivity(), IconSelectionListener, SettingsViewModelProvider {

    override lateinit var container: ViewGroup
    private var presenter: SettingsScreen? = null

    override val sheetTab: SheetTab get() = SheetTab.SETTINGS

    override fun consumeBackPress(): Boolean {
        if (super.consumeBackPress()) {
            return true
        }
        // A screen that handles back itself keeps settings open; only when neither handles it is
        // the launcher told that settings closed.
        if (presenter!!.performSectionAction()) {
            return true
        }
        appComponent.launcherState().onSettingsClosed()
        return false
    }

    // Replaces the current screen with the one built for [pendingMove].
    override fun onItemSelected(pendingMove: SettingsScreen.PendingMove) {
        // The old screen animates out before its replacement is built from the holder carried by
        // pendingMove.
        presenter!!.animateOut()
        presenter = pendingMove.holder.createDescriptor(this, pendingMove)
        presenter!!.animateIn()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.settings_hold, R.anim.settings_exit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        BaseFragment.prepare(this)
        super.onCreate(savedInstanceState)
        setTheme(appComponent.themeManager().themeResId())
        setContentView(R.layout.activity_settings)
        container = findViewById<ViewGroup>(R.id.container)
        val decorView = window.decorView
        // Adds stable, fullscreen layout flags to the existing ones so content can extend under
        // the status bar.
        decorView.systemUiVisibility = decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        val preference = settingsViewModel().currentSession
        val preferenceScreen = preference.buildPreference(ChildItem.PreferenceScreenBuilder(this))
        presenter = preference.createDescriptor(this, SettingsScreen.PendingMove(preference, preferenceScreen))
        preferenceScreen.start()
        // Registering last means selections can only arrive after presenter has been assigned,
        // which onItemSelected relies on.
        settingsViewModel().setListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter!!.animateOut()
        settingsViewModel().clearListener(this)
    }

    override fun onStart() {
        super.onStart()
        appComponent.purchaseStateStore().refresh()
        presenter!!.refreshSection()
    }

    override fun settingsViewModel(): SettingsViewModel {
        return viewModel!!
    }

    private val viewModel: SettingsViewModel by viewModels()
}
