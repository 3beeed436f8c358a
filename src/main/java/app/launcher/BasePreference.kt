/*
 * Base for a settings section tied to the component's shared preferences. Building one registers
 * it as a change listener. destroy, or cancel, unregisters it and then destroys each child in
 * turn. Subclasses supply a title and build their screen. Pro-only controls go through one check
 * that either runs the given action or shows an upgrade dialog.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.AppEnvironment
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.SettingsViewModelProvider
import dralalio.launcher.ui.BaseActivity
import de.Maxr1998.modernpreferences.preferences.xsOLTBRsQzwPf8qkUg
import java.lang.ref.WeakReference

abstract class BasePreference(
    protected val appCore: LauncherComponent, protected val key: String
) : SharedPreferences.OnSharedPreferenceChangeListener {
    abstract val title: String?

    protected val context: Context = appCore.context

    /**
     * This must stay declared above the init block, because init reads it during construction and
     * initializers run in source order.
     */
    protected val preferences: SharedPreferences = appCore.preferences

    protected val saveManager: AppEnvironment = appCore.saveManager

    protected val remoteConfig: AppEnvironment get() = saveManager

    /**
     * It is empty by default, so destroy and findChild reach only what a subclass puts here.
     */
    open val children: List<BasePreference> = emptyList()

    abstract fun buildPreference(builder: PreferenceScreen.PreferenceScreenBuilder): PreferenceScreen

    open fun createDescriptor(
        settings: SettingsViewModelProvider, moveDir: SettingsScreen.PendingMove
    ): SettingsScreen = SettingsScreen(settings, moveDir)

    open fun onBind() {
    }

    /**
     * This unregisters the section first, then destroys each direct child, which repeats the same
     * steps for its own children.
     */
    open fun destroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)

        children.forEach {
            it.destroy()
        }
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences, key: String?
    ) {
    }

    /** The settings screen is closed: the section stops listening. */
    fun cancel() = destroy()

    /**
     * It searches only direct children and returns the first one whose key matches, or null if
     * none does.
     */
    fun findChild(key: String): BasePreference? {
        return children.find { it.key == key }
    }

    // Runs onPro for pro users; everyone else is shown the upgrade dialog instead.
    private fun checkProOrDialog(
        @StringRes title: Int,
        @StringRes subtitle: Int,
        onPro: () -> Unit
    ): Boolean {
        val pro = appCore.purchaseManager.preferenceStore.isPro()
        // The result tells the caller whether onPro ran: true for pro users, false when the dialog
        // was shown instead.
        if (pro) {
            onPro()
            return true
        } else {
            appCore.dialogManager.show {
                setTitle(title)
                setCancelable()
                // A subtitle of 0 means none was given, which is the default in
                // onCheckedChangeRequirePro.
                if (subtitle != 0) {
                    setSubtitle(subtitle)
                }
                setPromo(appCore.purchaseManager)
                setRatingPromptEnabled(false)
            }
            return false
        }
    }

    private object EmptyAction : () -> Unit {
        override fun invoke() {
            doNothing()
        }

        fun doNothing() {
        }

    }

    private object ActivityCloser : (WeakReference<BaseActivity>) -> Unit {
        override fun invoke(activityRef: WeakReference<BaseActivity>)
                = closeActivity(activityRef)

        fun closeActivity(activityRef: WeakReference<BaseActivity>) {
            // A cleared reference does nothing. Branches are tried in order, so a SettingsActivity
            // is only finished, and any other BaseActivity gets finishAndCleanup.
            activityRef.get()?.let { activity ->
                when (activity) {
                    is SettingsActivity -> {
                        activity.finish()
                    }

                    is BaseActivity -> {
                        activity.finishAndCleanup()
                    }
                }
            }
        }
    }

    fun xsOLTBRsQzwPf8qkUg.onCheckedChangeRequirePro(
        @StringRes title: Int,
        @StringRes subtitle: Int = 0,
        onPro: () -> Unit = EmptyAction
    ) {
        HHJgtMw9VlWzOirpkUt76XgFGLdE(object : xsOLTBRsQzwPf8qkUg.JLOFkjOEyVOGegK75YZ7mfznjFNFY {
            override fun mrmNB15F79oeiqV8FtoMMOXdvKIas(
                preference: xsOLTBRsQzwPf8qkUg, itemView: ItemClickView, newValue: Boolean
            ): Boolean {
                // The listener returns whatever checkProOrDialog returns, so it gives false for
                // users who are not pro.
                return checkProOrDialog(title, subtitle, onPro)
            }
        })
    }

    fun addDependencyListener(
        prefItem: PreferenceItem,
        @StringRes title: Int,
        @StringRes subtitle: Int,
        onPro: () -> Unit
    ) {
        prefItem.setClickListener(object : PreferenceItem.ClickListener {
            override fun onClick(preference: PreferenceItem, opt: ItemClickView): Boolean {
                checkProOrDialog(title, subtitle, onPro)
                // This always returns false, whether or not onPro ran.
                return false
            }
        })
    }

    protected fun registerActivityObserver() {
        // ActivityCloser is a single object, so every section registers the same instance here.
        appCore.appConfig.register(ActivityCloser)
    }
}
