/*
 * Fills an action-sheet preview with the current time, date and a battery readout and hides
 * temperature and weather. It then runs a loop on the dialog's coroutine scope that swings the
 * level between 10% and 100% and fast-forwards the clock. Invoking the object calls bind.
 */
package app.launcher

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Animates battery preview in action sheet. */
internal object BatteryPreviewBinder : (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, actionSheetLayout: View) {
        bind(dialog, actionSheetLayout)
    }

    fun bind(dialog: ActionSheetDialog, actionSheetLayout: View) {
        val previewTimeView = actionSheetLayout.findViewById<TextView>(R.id.preview_time)
        val previewDateView = actionSheetLayout.findViewById<TextView>(R.id.preview_date)
        val batteryLabel = actionSheetLayout.findViewById<TextView>(R.id.preview_battery_label)
        val batteryCharging = actionSheetLayout.findViewById<ImageView>(R.id.preview_battery_icon)

        val calendar = Calendar.getInstance()
        val clock = dialog.presenter.clockSettings
        previewTimeView.text = clock.formatTime(calendar)
        previewTimeView.typeface = dialog.presenter.fonts.primary.typeface
        previewDateView.text = clock.formatCurrentDate()

        // Starts transparent so fadeInOnLayout can reveal it after 800 ms; the 100% text set below
        // matches the level at phase zero.
        batteryLabel.alpha = 0.0f
        batteryLabel.visibility = View.VISIBLE
        actionSheetLayout.findViewById<View>(R.id.preview_temperature).visibility = View.GONE
        actionSheetLayout.findViewById<View>(R.id.preview_weather_emoji).visibility = View.GONE

        // Loop state; lastDayOfYear starts at 0, which DAY_OF_YEAR never returns, so the first
        // frame always writes the date.
        var phase = 0.0
        var isCharging = false
        var lastDayOfYear = 0

        batteryLabel.text = "100%"

        dialog.coroutineScope.launch {
            delay(800L)
            ViewAnimations.fadeInOnLayout(batteryLabel)

            delay(500L)

            while (true) {
                // Advance the phase by a fixed step per frame, wrapping at a full turn.
                phase = (phase + 0.04021238596594935) % (PI * 2)
                // Phase 0 gives 100, phase π/2 gives 55, and phase π gives 10.
                val batteryLevel = (0.5 + 0.5 * cos(phase)) * 90 + 10
                // The second half of the turn is where the wave rises, so charging shows while the
                // level climbs.
                val shouldBeCharging = phase > PI

                // Only on a change does it pulse the badge, toggle the icon and pause 800 ms.
                if (isCharging != shouldBeCharging) {
                    BadgeAnimator.pulse(dialog.proBadge)
                    batteryCharging.visibility = if (shouldBeCharging) View.VISIBLE else View.GONE
                    isCharging = shouldBeCharging
                    delay(800L)
                }

                batteryLabel.text = "${DimensionUtils.formatPercent(batteryLevel)}%"

                // The clock gains 21 minutes per frame while discharging and 1 while charging.
                calendar.add(Calendar.MINUTE, if (shouldBeCharging) 1 else 21)
                val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
                previewTimeView.text = clock.formatTime(calendar)

                if (dayOfYear != lastDayOfYear) {
                    previewDateView.text = clock.formatCalendarDate(calendar)
                    lastDayOfYear = dayOfYear
                }

                delay(64L)
            }
        }
    }
}
