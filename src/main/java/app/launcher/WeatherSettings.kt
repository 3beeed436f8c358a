package app.launcher

import dralalio.launcher.backend.model.common.WeatherCondition
import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.dialog.ActionDialog
import android.text.format.DateUtils
import android.transition.Fade
import android.transition.TransitionManager
import weather.WeatherManager
import dralalio.launcher.util.LinkOpener
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.location.LocationSettingsResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WeatherSettings {
    /**
     * Bridges a failed location-settings check into a suspended caller by resuming it with the
     * exception, so a non-null result means failure. The paired success listener resumes with
     * null; a continuation may be resumed only once, so only one of the two may fire for it.
     */
    class LocationFailureForwarder(private val continuation: Continuation<Exception?>) : OnFailureListener {
        override fun onFailure(exception: Exception) {
            continuation.resume(exception)
        }
    }

    /** The location settings are satisfied: resumes with no failure. */
    class LocationSuccessListener(private val continuation: Continuation<Exception?>) : OnSuccessListener<LocationSettingsResponse> {
        override fun onSuccess(response: LocationSettingsResponse) {
            continuation.resume(null)
        }
    }

                    /**
                     * Implements Function1 so it can be handed over as a plain dialog-builder
                     * function; invoking it just delegates to buildDialog.
                     */
                    class HelpTextBuilder(internal val settings: WeatherManager) : Function1<ActionDialog.Builder, Unit> {
                        override operator fun invoke(dialog: ActionDialog.Builder) {
                            buildDialog(dialog)
                        }

                        fun buildDialog(dialog: ActionDialog.Builder) {
                            dialog.setTitle(R.string.title_about_weather_widget)
                            dialog.setCancelable()
                            // The message is built as one styled text: the description, a space, a
                            // learn-more link, a blank line, then the italic credit line.
                            val builder = SpannableStringBuilder()
                            builder.append(settings.context.getString(R.string.this_widget_displays_weather_information))
                            builder.append(' ')
                            LinkOpener.appendLearnMoreLink(settings.context, builder, "https://support.example/article/105-weather-widget")
                            builder.append('\n')
                            builder.append('\n')
                            // Flags of 0 with the StyleSpan make the italic cover only the credit
                            // text appended here, not the text before it.
                            builder.append(settings.context.getString(R.string.powered_by, settings.context.getString(R.string.here_weather)), StyleSpan(Typeface.ITALIC), 0)
                            dialog.setMessage(builder, true)
                            // Read once at build time; the same value drives the purchase binding
                            // and whether the location and language rows are shown.
                            val enabled = settings.isEnabled
                            dialog.bindPurchase(settings.host.purchaseManager, enabled, DialogFlagsCallback(this), SaveWeatherEnabledCallback(this))
                            dialog.setContentLayout(R.layout.dialog_weather_widget) { view: View ->
                                val location = view.findViewById<View>(R.id.location)
                                val language = view.findViewById<View>(R.id.language)
                                val widget = view.findViewById<ViewGroup>(R.id.widget)
                                val iconView = widget.findViewById<ImageView>(R.id.weather_icon)
                                val labelView = widget.findViewById<TextView>(R.id.weather_label)
                                val currentTemperatureView = view.findViewById<TextView>(R.id.temperature)
                                // At least one condition is required: first() throws on an empty
                                // list, and the preview loop below takes its index modulo the list
                                // size.
                                val conditions = settings.getWeatherConditions()
                                currentTemperatureView.text = conditions.first().text
                                currentTemperatureView.typeface = coreHost.textEditor.fontSet.light
                                val currentDateView = view.findViewById<TextView>(R.id.date)
                                // The date is formatted once from the current time when the
                                // content is bound and is not refreshed afterwards.
                                currentDateView.text = DateUtils.formatDateTime(view.context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE)
                                val themeContext: Context = widget.context
                                // The icon and label start hidden so the first fade-in animates
                                // them from nothing.
                                iconView.visibility = View.INVISIBLE
                                labelView.visibility = View.INVISIBLE
                                // Previews the widget by fading through the weather conditions in turn
                                coroutineScope.launch {
                                    var ticks = 0
                                    delay(800)
                                    while (true) {
                                        // ticks++ yields the old value, so indices cycle 0, 1, 2,
                                        // 0… for three conditions. After the first 800 ms wait,
                                        // each step takes 2400 ms, so the fourth fade-in (back to
                                        // index 0) starts at 800 + 3 × 2400 = 8000 ms.
                                        val condition = conditions[ticks++ % conditions.size]
                                        // beginDelayedTransition must come before the visibility
                                        // changes so the framework animates them as a fade.
                                        TransitionManager.beginDelayedTransition(widget, Fade(Fade.IN))
                                        iconView.visibility = View.VISIBLE
                                        labelView.visibility = View.VISIBLE
                                        iconView.setImageDrawable(ContextCompat.getDrawable(themeContext, condition.icon))
                                        labelView.text = condition.text
                                        delay(1600)
                                        TransitionManager.beginDelayedTransition(widget, Fade(Fade.OUT))
                                        iconView.visibility = View.INVISIBLE
                                        labelView.visibility = View.INVISIBLE
                                        delay(800)
                                    }
                                }
                                if (enabled) {
                                    run {
                                        // findViewById checks the view itself first, so this
                                        // returns location itself, because it was found by the
                                        // same id.
                                        val child = location.findViewById<View>(R.id.location)
                                        // Both rows share one row layout with icon, label and
                                        // summary ids, and are filled the same way.
                                        val icon = child.findViewById<ImageView>(R.id.icon)
                                        icon.setImageDrawable(ContextCompat.getDrawable(child.context, R.drawable.ic_location_on_white_24dp))
                                        val label = child.findViewById<TextView>(R.id.label)
                                        label.text = child.context.getText(R.string.location)
                                        val summary = child.findViewById<TextView>(R.id.summary)
                                        summary.text = settings.getLocationLabel()
                                        // A tap starts a location fetch through the manager; the
                                        // summary shown here is set only when the content is
                                        // bound.
                                        child.setOnClickListener { settings.fetchLocationWithActivity() }
                                    }
                                    run {
                                        val child = language.findViewById<View>(R.id.language)
                                        val icon = child.findViewById<ImageView>(R.id.icon)
                                        icon.setImageDrawable(ContextCompat.getDrawable(child.context, R.drawable.ic_language_white_24dp))
                                        val label = child.findViewById<TextView>(R.id.label)
                                        label.text = child.context.getText(R.string.language)
                                        val summary = child.findViewById<TextView>(R.id.summary)
                                        // The summary names the unit system: metric units show the
                                        // Celsius text, anything else the Fahrenheit text.
                                        summary.text = child.context.getText(
                                            if (settings.isMetricUnits) R.string.celsius_language else R.string.fahrenheit_language
                                        )
                                        child.setOnClickListener { settings.showLanguageDialog() }
                                    }
                                } else {
                                    // GONE rather than INVISIBLE, so the hidden rows take no space
                                    // in the dialog when the widget is not enabled.
                                    location.visibility = View.GONE
                                    language.visibility = View.GONE
                                }
                            }
                        }
                    }
}
