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
import dralalio.launcher.dialog.ViewState
import dralalio.launcher.util.LinkOpener
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WeatherSettings {
    class LocationFailureForwarder(private val continuation: Continuation<Any?>) : OnFailureListener {
        override fun onFailure(exception: Exception) {
            continuation.resumeWithException(exception)
        }
    }

                    class HelpTextBuilder(private val settings: WeatherSettings) : Function1<ActionDialog.Builder, Unit> {
                        override operator fun invoke(dialog: ActionDialog.Builder) {
                            buildDialog(dialog)
                        }

                        fun buildDialog(dialog: ActionDialog.Builder) {
                            dialog.setTitle(R.string.title_about_weather_widget)
                            dialog.setCheckable()
                            val builder = SpannableStringBuilder()
                            builder.append(settings.context().getString(R.string.this_widget_displays_weather_information))
                            builder.append(' ')
                            LinkOpener.appendLearnMoreLink(settings.context(), builder, "https://support.example/article/105-weather-widget")
                            builder.append('\n')
                            builder.append('\n')
                            builder.append(settings.context().getString(R.string.powered_by, settings.context().getString(R.string.here_weather)), StyleSpan(Typeface.ITALIC), 0)
                            dialog.setMessage(builder, true)
                            val enabled = settings.isEnabled()
                            dialog.setCheckbox(settings.host().getActivityRef(), enabled, DialogFlagsCallback(this), SaveWeatherEnabledCallback(this))
                            dialog.customView(R.layout.dialog_weather_widget) { viewState: ViewState, view: View? ->
                                val location = view!!.findViewById<View>(R.id.location)
                                val language = view.findViewById<View>(R.id.language)
                                val widget = view.findViewById<ViewGroup>(R.id.widget)
                                val iconView = widget.findViewById<ImageView>(R.id.weather_icon)
                                val labelView = widget.findViewById<TextView>(R.id.weather_label)
                                val weather = settings.host().refresh()
                                val currentTemperatureView = view.findViewById<TextView>(R.id.temperature)
                                currentTemperatureView.text = weather.getCurrentText()
                                currentTemperatureView.typeface = viewState.presenter().getFonts().getBody().typeface
                                val currentDateView = view.findViewById<TextView>(R.id.date)
                                currentDateView.text = weather.formatCurrentDate()
                                val resId = WeatherSettings.getThemeResId(widget.context)
                                val themeContext: Context = ContextThemeWrapper(widget.context, resId)
                                val conditions: List<WeatherCondition> = settings.getConditions()
                                iconView.visibility = View.INVISIBLE
                                labelView.visibility = View.INVISIBLE
                                // Previews the widget by fading through the weather conditions in turn
                                viewState.coroutineScope().launch {
                                    var ticks = 0
                                    delay(800)
                                    while (true) {
                                        val condition = conditions[ticks++ % conditions.size]
                                        Transitions.beginDelayedTransition(widget, FadeTransition(1))
                                        iconView.visibility = View.VISIBLE
                                        labelView.visibility = View.VISIBLE
                                        iconView.setImageDrawable(condition.getIcon(themeContext))
                                        labelView.text = condition.getLabel()
                                        delay(1600)
                                        Transitions.beginDelayedTransition(widget, FadeTransition(2))
                                        iconView.visibility = View.INVISIBLE
                                        labelView.visibility = View.INVISIBLE
                                        delay(800)
                                    }
                                }
                                if (enabled) {
                                    run {
                                        val child = location.findViewById<View>(R.id.location)
                                        val icon = child.findViewById<ImageView>(R.id.icon)
                                        icon.setImageDrawable(ContextCompat.getDrawable(child.context, R.drawable.ic_location_on_white_24dp))
                                        val label = child.findViewById<TextView>(R.id.label)
                                        label.text = child.context.getText(R.string.location)
                                        val summary = child.findViewById<TextView>(R.id.summary)
                                        summary.text = settings.getLocationLabel()
                                        child.setOnClickListener { settings.observeLocationChanges() }
                                    }
                                    run {
                                        val child = language.findViewById<View>(R.id.language)
                                        val icon = child.findViewById<ImageView>(R.id.icon)
                                        icon.setImageDrawable(ContextCompat.getDrawable(child.context, R.drawable.ic_language_white_24dp))
                                        val label = child.findViewById<TextView>(R.id.label)
                                        label.text = child.context.getText(R.string.language)
                                        val summary = child.findViewById<TextView>(R.id.summary)
                                        summary.text = child.context.getText(
                                            if (viewState.presenter().getSettings().isMetricUnits()) R.string.celsius_language else R.string.fahrenheit_language
                                        )
                                        child.setOnClickListener { settings.showLanguageDialog() }
                                    }
                                } else {
                                    location.visibility = View.GONE
                                    language.visibility = View.GONE
                                }
                            }
                        }
                    }
}
