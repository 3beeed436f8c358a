package app.launcher

import android.view.View

internal object WeatherClickAction : (ActionHost, View) -> Unit {
    override fun invoke(host: ActionHost, view: View) {
        host.controller.weatherPanel.refresh()
    }
}
