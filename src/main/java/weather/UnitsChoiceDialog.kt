/*
 * Fills a selection dialog's builder with a Celsius button and a Fahrenheit button, with the one
 * matching the current setting checked; picking one writes its value into the weather manager's
 * preferences.
 */
package weather

import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog

/** The units dialog: Celsius (metric) or Fahrenheit (imperial), stored as USE_METRIC_UNITS. */
class UnitsChoiceDialog(
    private val manager: WeatherManager,
    private val metric: Boolean
) : (SelectionDialog<Boolean>.Builder) -> Unit {
    override fun invoke(builder: SelectionDialog<Boolean>.Builder) {
        builder.setTitle(R.string.language)
        builder.addRadioButton(true, R.string.celsius_language, checked = metric)
        builder.addRadioButton(false, R.string.fahrenheit_language, checked = !metric)
        // The chosen button's value is stored directly, so true means metric, and the dialog
        // closes on the first pick.
        builder.onSingleSelectionComplete(dismissOnSelect = true) { useMetric ->
            manager.preferences.edit { putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", useMetric) }
        }
    }
}

