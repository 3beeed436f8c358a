/*
 * Builds the advanced settings screen as one flat, non-collapsible group of action items.
 * buildPreference makes a screen builder under this preference's key and appends the items in a
 * fixed order. The licenses child adds its own entry between analytics and translations. The
 * finished screen is then added to the parent builder and also returned. Each click listener does
 * one of four things: launches a system screen, opens a web page, restarts the app or shows a
 * dialog. Most listeners also log a tap through appCore.preferences.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.LinkOpener

class AdvancedPreferenceScreen(component: LauncherComponent) : BasePreference(component, "KEY_SCREEN_ADVANCED") {

  private val licenses = LicensesPreference(component)

  /**
   * children exposes the same licenses instance that buildPreference builds inline, so anything
   * walking children sees the entry that is actually on screen.
   */
  override val children = listOf<BasePreference>(licenses)

  override val title get() = "pref_screen_advanced"

  /**
   * Items appear in the order of the addItem calls below. The returned item has already been added
   * to builder, so callers must not add it again.
   */
  override fun buildPreference(builder: PreferenceScreen.PreferenceScreenBuilder): ChildItem {
    val screenBuilder = ChildItem.PreferenceScreenBuilder(builder, key)
    screenBuilder.setTitle(R.string.preference_category_advanced)
    screenBuilder.setIcon(R.drawable.ic_key_24)
    screenBuilder.setCollapsible(false)
    screenBuilder.setFlat(true)

    // App's information on system.
    val appInfo = PreferenceItem("KEY_APP_INFO")
    appInfo.setTitle(R.string.action_app_info)
    appInfo.setIcon(R.drawable.ic_info_go_24)
    appInfo.setSummary(context.getString(R.string.preference_app_info_summary, "1.1.3"))
    appInfo.setClickListener(object : PreferenceItem.ClickListener {
          override fun onClick(item: PreferenceItem, eventObject: ItemClickEvent.ItemClickView): Boolean {
            val view = eventObject.view

            // Opens the system app-details page for the package given in the URI. The package name
            // is a literal, so it has to match the installed application id.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", "dralalio.launcher", null))
            val context = context
            intent.addTaskFlags()
            // sourceBounds tells the launched activity where the tap came from. It is null when
            // the event carried no view.
            intent.sourceBounds = view?.screenBounds
            // A clip-reveal animation from the tapped view is tried first. When that returns null,
            // a slide-in from the bottom is used instead.
            var options = ViewAnimations.makeClipRevealOptions(view)
            if (options == null) {
              options = ViewAnimations.makeSlideInBottomOptions(context)
            }
            // ActivityNotFoundException is caught before Exception because it is a subclass of it.
            // A missing settings screen shows a not-available message, and any other failure is
            // reported as unknown.
            try {
              context.startActivity(intent, options)
            } catch (ignored: ActivityNotFoundException) {
              ErrorReporter.showAppNotAvailable(context)
            } catch (e: Exception) {
              ErrorReporter.reportUnknownError(context, e)
            }

            // The tap is logged whether the launch succeeded or failed, because both catch blocks
            // swallow the exception.
            appCore.preferences.logPrefTap("pref_app_info")
            return false
          }
        })
    screenBuilder.addItem(appInfo)

    // Opens the changelog link.
    val changelog = PreferenceItem("KEY_CHANGELOG")
    changelog.setTitle(R.string.preference_category_changelog)
    changelog.setIcon(R.drawable.ic_content_paste_24)
    changelog.setClickListener(object : PreferenceItem.ClickListener {
          override fun onClick(item: PreferenceItem, eventObject: ItemClickEvent.ItemClickView): Boolean {
            val view = eventObject.view
            // The URL is read from a string resource, so it can vary with the resource
            // configuration.
            LinkOpener.openUrlFromResource(context, R.string.changelog_url, view)
            return false
          }
        })
    screenBuilder.addItem(changelog)

    // Action to open default launcher settings.
    val setLauncher = PreferenceItem("KEY_SET_LAUNCHER")
    setLauncher.setTitle(R.string.set_as_default_launcher)
    setLauncher.setIcon(R.drawable.ic_launch_24)
    setLauncher.setClickListener(object : PreferenceItem.ClickListener {
          override fun onClick(item: PreferenceItem, eventObject: ItemClickEvent.ItemClickView): Boolean {
            val view = eventObject.view
            LauncherShortcuts.openHomeSettings(appCore.context, view)
            appCore.preferences.logPrefTap("pref_select_home")
            return false
          }
        })
    screenBuilder.addItem(setLauncher)

    // Action to restart the launcher.
    val restartLauncher = PreferenceItem("KEY_RESTART_LAUNCHER")
    restartLauncher.setTitle(R.string.action_restart_launcher)
    restartLauncher.setIcon(R.drawable.ic_replay_24)
    restartLauncher.setSummaryRes(R.string.action_restart_launcher_summary)
    restartLauncher.setClickListener(object : PreferenceItem.ClickListener {
          override fun onClick(item: PreferenceItem, eventObject: ItemClickEvent.ItemClickView): Boolean {
            // No tap is logged here, unlike the app info, launcher selection and translations
            // items.
            LauncherShortcuts.restartApp(context)
            return false
          }
        })
    screenBuilder.addItem(restartLauncher)

    // Privacy Policy
    val privacyPolicy = PreferenceItem("KEY_PRIVACY_POLICY")
    privacyPolicy.setTitle(R.string.action_privacy_policy)
    privacyPolicy.setClickListener(object : PreferenceItem.ClickListener {
          override fun onClick(item: PreferenceItem, eventObject: ItemClickEvent.ItemClickView): Boolean {
            // This logs under pref_advanced, the same name the terms item below uses.
            appCore.preferences.logPrefTap("pref_advanced")
            LinkOpener.openCustomTab(appCore.context, "https://app.example/privacy")
            return false
          }
        })
    screenBuilder.addItem(privacyPolicy)

    // TOS
    val tos = PreferenceItem("KEY_TOS")
    tos.setTitle(R.string.action_tos)
    tos.setClickListener(object : PreferenceItem.ClickListener {
          override fun onClick(item: PreferenceItem, eventObject: ItemClickEvent.ItemClickView): Boolean {
            appCore.preferences.logPrefTap("pref_advanced")
            LinkOpener.openCustomTab(appCore.context, "https://app.example/tos")
            return false
          }
        })
    screenBuilder.addItem(tos)

    // Analytics
    val analytics = PreferenceItem("KEY_ANALYTICS")
    analytics.setTitle(R.string.action_analytics)
    analytics.setClickListener(object : PreferenceItem.ClickListener {
          override fun onClick(item: PreferenceItem, eventObject: ItemClickEvent.ItemClickView): Boolean {
            // The dialog is given appCore itself, and no tap is logged for this item.
            appCore.preferences.showAnalyticsDialog(appCore)
            return false
          }
        })
    screenBuilder.addItem(analytics)

    // Child preference.
    licenses.buildPreference(screenBuilder)

    // Translations
    val translations = PreferenceItem("KEY_TRANSLATIONS")
    // This is added after the licenses entry, so translations is the last item on the screen.
    translations.setTitle(R.string.action_translations)
    translations.setClickListener(object : PreferenceItem.ClickListener {
          override fun onClick(item: PreferenceItem, eventObject: ItemClickEvent.ItemClickView): Boolean {
            val view = eventObject.view
            LinkOpener.openUrlFromResource(context, R.string.translations_url, view)
            appCore.preferences.logPrefTap("pref_translations")
            return false
          }
        })
    screenBuilder.addItem(translations)

    // build produces the ChildItem, and also adds it to the parent builder while still returning
    // it.
    return screenBuilder.build()
        .also { builder.add(it) }
  }
}
