/*
 * Turns a click in an ActionSheetDialog into a WeatherManager request to check location services
 * and fetch, with invoke forwarding to onClick.
 */
package app.launcher

import weather.WeatherManager
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference

import android.app.Activity
import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

// Weather location choice click handler
class LocationChoiceClickHandler(
    private val weatherManager: WeatherManager,
    private val activity: WeakReference<BaseActivity>
) : Function2<ActionSheetDialog, View, Unit> {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        onClick(dialog, view)
    }

    fun onClick(dialog: ActionSheetDialog, view: View) {
        // The dialog and view are ignored; the WeakReference is handed on without being
        // dereferenced here.
        weatherManager.checkLocationServicesAndFetch(activity)
    }
}
