package app.launcher

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Fills the dialog that offers to show calendar events on the home screen, with a preview of the clock widget.
internal class AgendaPreviewDialog(
    private val calendarManager: CalendarManager,
    private val showAction: Boolean,
    private val enabled: Boolean,
) : (ActionDialog.Builder) -> Unit {

    /**
     * Sets the title, message, cancelable flag and content layout first. It then adds either a
     * positive button or a primary action, depending on showAction, and finally the negative
     * button, whose label and effect depend on enabled.
     */
    override fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.launcher_dialog_agenda_preview_title)
        builder.setMessage(
            calendarManager.context.getString(R.string.launcher_dialog_red_layout_preview_message,
                calendarManager.context.getString(R.string.settings_app_calendar),
                calendarManager.context.getString(R.string.settings_interface_time_moments)))
        builder.setCancelable()
        // The lambda runs with the dialog as its receiver, aliased to dialog, and fills the
        // inflated preview with the clock, date, weather and first preview event.
        builder.setContentLayout(R.layout.include_agenda_preview_dialog) { view -> val dialog = this;
            val textPrimary = view.findViewById<TextView>(R.id.text_primary)
            val textSecondary = view.findViewById<TextView>(R.id.text_secondary)
            val overrideIcon = view.findViewById<ImageView>(R.id.widget_clock_weather_override)
            val textWarning = view.findViewById<TextView>(R.id.widget_clock_weather_warning)
            val textEvent = view.findViewById<TextView>(R.id.widget_clock_weather_text)

            val weatherSource = dialog.host.weatherSource
            // Falls back to an empty CurrentConditions when the weather source holds no entries,
            // so the warning row below ends up hidden.
            val weather = previewWeather(weatherSource.weathers)
            val clockFormats = calendarManager.launcher.controller

            // Clock
            textPrimary.text = clockFormats.getDisplayText()
            textPrimary.typeface = dialog.host.appComponent.textEditor.getTypeface(android.graphics.Typeface.DEFAULT_BOLD)
            textSecondary.text = clockFormats.formatCurrentDate()

            // Warning
            val warning = weather.warning
            // A null or empty warning sets the row to GONE so it takes no space in the layout.
            if (!warning.isNullOrEmpty()) {
                textWarning.visibility = View.VISIBLE
                textWarning.text = warning
            } else {
                textWarning.visibility = View.GONE
            }

            view.findViewById<AppCompatImageView>(R.id.widget_clock_weather_icon) // a sibling of the override view, not its child
                .setImageDrawable(weather.getIcon(view.context))

            // Agenda text: event summary followed by its time range
            val events = calendarManager.previewEvents
            // Expects previewEvents to hold at least one event; only the first is shown, wrapped
            // in a one-element list.
            val previewInfo = WeatherNotificationInfo(
                dialog.context, clockFormats, previewEvent(events[0]), Long.MAX_VALUE)
            // The summary and time range are joined with no separator, and the range is formatted
            // against the current time.
            val calendarText = previewInfo.summaryText +
                    previewInfo.formatTimeRange(System.currentTimeMillis())
            textEvent.visibility = View.VISIBLE
            // The text starts fully transparent so the delayed fade below can reveal it.
            textEvent.alpha = 0f
            textEvent.text = calendarText
            // The fade runs 800 ms later in the dialog's coroutine scope, after the text is
            // already set.
            dialog.coroutineScope.launch {
                delay(800L)
                ViewAnimations.fadeInOnLayout(textEvent)
            }
        }
        if (showAction) {
            // The label reads keep-enabled when the feature is on and enable otherwise. The click
            // launches a coroutine because requestPermission is awaited before acting.
            builder.setPositiveButton(if (enabled) R.string.action_keep_enabled else R.string.action_enable) { _ -> val dialog = this;
                dialog.coroutineScope.launch {
                    when (dialog.host.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
                        PermissionState.GRANTED -> {
                            // The preference is written only when turning the feature on, while
                            // events are reloaded in both cases before dismissing.
                            if (!enabled) {
                                calendarManager.launcher.preferences.edit {
                                    putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true)
                                }
                            }
                            calendarManager.reloadEvents()
                            dialog.dismiss()
                        }
                        // A permanent denial toggles the hour override instead of enabling events.
                        // Any other result falls to the empty branch and leaves the dialog open.
                        PermissionState.DENIED_FOREVER -> {
                            calendarManager.toggleHourOverride()
                            dialog.dismiss()
                        }
                        else -> {}
                    }
                }
            }
        } else {
            // With no action button, the primary action starts the intent from
            // createViewTimeIntent with addTaskFlags applied.
            builder.setPrimaryAction { v -> v.context.startActivity(calendarManager.createViewTimeIntent().addTaskFlags()) }
        }
        // The label reads disable when enabled and use-previous otherwise. No permission is
        // requested on this path.
        builder.setNegativeButton(if (enabled) R.string.action_disable else R.string.action_use_previous) { _ -> val dialog = this;
            // Writes false only when the feature was on; both branches then reload events and
            // dismiss.
            if (enabled) {
                calendarManager.launcher.preferences.edit {
                    putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
                }
            }
            calendarManager.reloadEvents()
            dialog.dismiss()
        }
    }

    /** The weather to preview: the glance row's, or none. */
    private fun previewWeather(weathers: List<CurrentConditions>) = weathers.firstOrNull() ?: CurrentConditions(0L, "", 0)

    /**
     * Wraps the single event in a list so it can be passed where a list of events is taken.
     */
    private fun previewEvent(event: CalendarEvent) = listOf(event)
}
