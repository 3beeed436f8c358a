/*
 * On a click of the action row, starts a location fetch through the navigator.
 */
package app.launcher

import android.view.View

internal object WeatherClickAction : (ActionRow, View) -> Unit {
    override fun invoke(host: ActionRow, view: View) {
        host.core.navigator.fetchLocationWithActivity()
    }
}
