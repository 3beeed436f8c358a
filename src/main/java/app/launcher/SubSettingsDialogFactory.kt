/*
 * Builds the settings dialogs for the launcher's feature rows (at-a-glance, calendar,
 * integrations, battery) and shows them through the launcher's dialog manager. Each opener builds
 * a SelectionDialog model from current preferences and state, then either replaces the current
 * dialog or shows a new one. Most toggles write their boolean straight to SharedPreferences with
 * apply(). Premium status is read once when the factory is built and used for the "enabled"
 * labels. Gated actions instead go through runOrRequestAccess, which checks premium again at click
 * time and offers a purchase when it is missing.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.widget.PrimaryWidgetPreviewScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Opens the dialogs of the settings' feature rows. */
typealias SettingsOpener = SubSettingsDialogFactory

class SubSettingsDialogFactory(
    val launcher: LauncherComponent
) {
    private val preferences: SharedPreferences = launcher.preferences
    private val context: Context = launcher.context
    /**
     * Snapshot taken at construction, so a purchase made while this factory lives does not change
     * the enabled/disabled labels until a new factory is built.
     */
    private val premiumEnabled = launcher.purchaseManager.state().isPremium()

    private fun openSettingsSection() {
        launcher.backAnimation.run { }
    }

    /**
     * Returns a deferred suspend factory rather than a Drawable, so the icon is only built when
     * the dialog invokes it, and each invocation creates a new TintedIcon.
     */
    private fun loadDrawable(id: Int): suspend () -> Drawable = {
        TintedIcon(context.getContextColor(id), 2f / 3f)
    }

    /**
     * Read fresh from preferences on every access, defaulting to true when the key has never been
     * written.
     */
    private val showCalendar: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)

    // Runs [granted] when premium is active, otherwise offers the purchase instead.
    private fun runOrRequestAccess(title: Int, subtitle: Int = 0, granted: () -> Unit = {}) : Boolean {
        // Unlike premiumEnabled, this reads the purchase state at call time, so access granted
        // after the factory was built is honoured here.
        if (launcher.purchaseManager.state().isPremium()) {
            granted.invoke()
            return true
        }

        launcher.dialogManager.show {
            setTitle(title)

            addDismissButton()

            if (subtitle != 0) {
                setSubtitle(subtitle)
            }

            addPurchaseButton(launcher.purchaseManager)
            addCancelButton(false)
        }
        return false
    }

    /**
     * Replaces the current dialog rather than stacking a new one, so backing out does not return
     * to the at-a-glance list through this path.
     */
    private fun openCalendarDialogId() {
        val model = SelectionDialog<String>(launcher) {
            multiSelection(false)

            setTitle(R.string.calendar)

            addSwitch(
                key = "dralalio.launcher.key.SHOW_CALENDAR",
                label = R.string.today,
                descriptionId = R.string.glance,
                default = showCalendar,
                onCheckedChange = { _, b ->
                    preferences.edit().putBoolean("dralalio.launcher.key.SHOW_CALENDAR", b).apply()
                }
            )

            // The row reads "enabled" only when the stored flag is true and the premium snapshot
            // is true. A stored true with no premium still shows "disabled".
            addItem(
                key = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED",
                titleId = R.string.sync_calendar,
                descriptionId = if (preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
                    && premiumEnabled
                ) R.string.enabled else R.string.disabled,
                icon = loadDrawable(R.drawable.month_calendar),
                onClick = { _,_ -> launcher.calendarManager.calendarSync() }
            )

            // Only the filter action is gated. If premium is missing, the click opens the purchase
            // prompt and openCalendarFilter is not called.
            addItem(
                key = "KEY_CALENDAR_FILTER",
                titleId = R.string.calendar_sync,
                descriptionId = R.string.glance,
                icon = loadDrawable(R.drawable.calendar_filter),
                onClick = { _, _ ->
                    runOrRequestAccess(
                        R.string.calendar_sync
                    ) {
                        launcher.calendarManager.openCalendarFilter()
                    }
                }
            )
        }
        launcher.dialogManager.replaceCurrent(model)
    }

    fun openIntegrationsDialog() {
        val model = SelectionDialog<String>(launcher) {
            setTitle(R.string.integrations)

            // Captured once when the dialog is built. The switch callback ignores the checked
            // value it receives and writes the negation of this captured value.
            val enabled = launcher.sesameManager.isSesameEnabled()
            addSwitch(
                key = "KEY_SESAME",
                label = R.string.sesame,
                descriptionId = R.string.sesame_config,
                default = enabled,
                icon = loadDrawable(R.drawable.sesame),
                onCheckedChange = { _, _->
                    launcher.sesameManager.setEnabled(!enabled, null)
                }
            )

            addItem(
                key = "KEY_KLWP",
                titleId = R.string.apc_title,
                descriptionId = R.string.kustom,
                icon = loadDrawable(R.drawable.palette),
                onClick = { view, _ ->
                    LinkOpener.openUrl(context, "https://help.app-docs.example/article/59-klwp-integration", view)
                }
            )
        }
        launcher.dialogManager.replaceCurrent(model)
    }

    /**
     * Uses show instead of replaceCurrent, and reads the battery flag at open time for the
     * switch's initial state.
     */
    private fun openBatteryDialogId() {
        val batteryEnabled = launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false)

        launcher.dialogManager.show {
            setTitle(R.string.battery)

            addDismissButton()

            setCustomView(R.layout.fragment_battery_settings) { dialog, view, _ -> BatteryPreviewBinder(dialog, view) }

            // The switch writes the SHOW_BATTERY key with the checked value it receives from
            // addPremiumSwitch, which is given the purchase manager.
            addPremiumSwitch(launcher.purchaseManager, batteryEnabled) { _, checked ->
                preferences.edit().putBoolean("dralalio.launcher.key.SHOW_BATTERY", checked).apply()
            }
        }
    }

    /**
     * showHint changes four things: it adds the beta subtitle, adds a 500 ms delay before the
     * widget-details and move-widget dialogs, passes the hint to the widget preview screen, and
     * hides the settings-button row.
     */
    fun openAtAGlanceDialog(showHint: Boolean = false) {
        val model = SelectionDialog<String>(launcher) {
            multiSelection(false)

            setTitle(R.string.settings)
            if (showHint) {
                setSubtitle(R.string.beta_access)
            }
            addItem(
                key = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED",
                titleId = R.string.calendar,
                description = context.getString(
                    R.string.list_of_two,
                    context.getString(R.string.sync_calendar),
                    context.getString(R.string.today)
                ),
                icon = loadDrawable(R.drawable.calendar_1),
                onClick = { _,_ ->
                    openCalendarDialogId()
                }
            )
            addItem(
                key = "KEY_WEATHER",
                titleId = R.string.weather,
                descriptionId = if (preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
                    && premiumEnabled
                ) R.string.enabled else R.string.disabled,
                icon = loadDrawable(R.drawable.weather),
                onClick = { _, _ ->
                    launcher.weatherFragment.openSettings()
                }
            )
            // Read once while the dialog is built, so the title, description and click branch
            // reflect the selected widget at open time, not at click time.
            val widgetApp = launcher.shareModel.favoritesFeed.current
            addItem(
                key = "KEY_WIDGETS",
                titleId = if (widgetApp != null) R.string.widget_selected else R.string.widget_manage,
                description = widgetApp?.label,
                icon = loadDrawable(R.drawable.widget),
                onClick = { view, _ ->
                    if (widgetApp != null) {
                        openSettingsSection()
                        launcher.manager.reload()
                        // The details dialog is shown inside a coroutine so the optional delay can
                        // suspend without blocking the click handler. For example, with showHint
                        // true it waits 500 ms after reload() is called.
                        launcher.launch {
                            if (showHint) {
                                delay(500)
                            }
                            DetailsDialog.showFromView(launcher, view, item = widgetApp)
                        }
                    } else if (PrimaryWidgetPreviewScreen.ignoresPermission(
                            launcher = launcher,
                            hint = showHint,
                        )
                    ) {
                        openSettingsSection()
                    }
                }
            )
            // The clock switch is offered only while the widget model is not loaded. Otherwise the
            // row is informational, and clicking it just shows a toast with the same text as its
            // description.
            if (!launcher.manager.widgetModel().isLoaded()) {
                addSwitch(
                    key = "dralalio.launcher.key.SHOW_CLOCK",
                    label = R.string.clock,
                    default = preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true),
                    onCheckedChange = { _, b ->
                        preferences.edit().putBoolean("dralalio.launcher.key.SHOW_CLOCK", b).apply()
                    }
                )
            } else {
                addItem(
                    key = "dralalio.launcher.key.SHOW_CLOCK",
                    titleId = R.string.clock,
                    descriptionId = R.string.widget_enabled_disable,
                    onClick = { _, _ ->
                        Toast.makeText(context, R.string.widget_enabled_disable, Toast.LENGTH_SHORT).show()
                    }
                )
            }

            // Without media-control items the row is informational and shows a toast instead of a
            // switch, so the stored SHOW_MEDIA_PLAYER value is left untouched.
            if (launcher.shareModel.mediaControls.hasItems) {
                addSwitch(
                    key = "dralalio.launcher.key.SHOW_MEDIA_PLAYER",
                    label = R.string.media_player,
                    descriptionId = R.string.show_last_media_player,
                    default = preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true),
                    onCheckedChange = { _, b ->
                        preferences.edit().putBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", b).apply()
                    }
                )
            } else {
                addItem(
                    key = "dralalio.launcher.key.SHOW_MEDIA_PLAYER",
                    titleId = R.string.media_player,
                    descriptionId = R.string.timer_unavailable,
                    onClick = { _, _ ->
                        Toast.makeText(context, R.string.timer_unavailable, Toast.LENGTH_SHORT).show()
                    }
                )
            }

            val batteryEnabled = preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false)
            // Both the description and the default need the stored flag and the premium snapshot.
            // For example, flag true with premiumEnabled false shows "disabled" with default
            // false.
            addItem(
                key = "dralalio.launcher.key.SHOW_BATTERY",
                titleId = R.string.battery,
                descriptionId = if (batteryEnabled && premiumEnabled) R.string.enabled else R.string.disabled,
                default = batteryEnabled && premiumEnabled,
                onClick = { _, _ ->
                    openBatteryDialogId()
                }
            )
            // Mirrors the widget-details path: reload, then an optional 500 ms delay, then
            // MoveHomeWidgetDialog replaces the current dialog from inside the coroutine.
            addItem(
                key = "KEY_MOVE_HOME_WIDGET",
                titleId = R.string.move_home_widget,
                onClick = { _, _ ->
                    openSettingsSection()
                    launcher.manager.reload()
                    launcher.launch {
                        if (showHint) {
                            delay(500)
                        }
                        launcher.dialogManager.replaceCurrent(MoveHomeWidgetDialog())
                    }
                }
            )
            // Left out in hint mode, so that variant of the dialog has one row fewer.
            if (!showHint) {
                addItem(
                    key = "KEY_SETTINGS_BUTTON",
                    titleId = R.string.widget_settings_button,
                    icon = loadDrawable(R.drawable.button_setting),
                    onClick = { _, _ ->
                        openSettingsSection()
                        launcher.backAnimation.settingsSection.openAll(LaunchAction.LAUNCH_SETTINGS)
                    }
                )
            }
        }
        launcher.dialogManager.replaceCurrent(model)
    }

    companion object
}
