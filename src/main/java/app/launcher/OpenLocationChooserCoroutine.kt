package app.launcher

import weather.WeatherManager
import dralalio.launcher.ui.BaseActivity

import android.app.Activity
import dralalio.launcher.dialog.SelectionDialog
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows dialog with choices for location handling. User can either choose dynamic location
 * (offered only when Google Play services are available) or static location.
 *
 * @param weatherManager reference to the weather manager
 * @param locationRef reference to the dialog's container activity
 */
internal class OpenLocationChooserCoroutine(
    val weatherManager: WeatherManager,
    val locationRef: WeakReference<BaseActivity>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The availability check runs on the IO dispatcher and decides whether the dynamic option
        // appears.
        val available = withContext(Dispatchers.IO) { GooglePlayCheckCoroutine(weatherManager).run() }
        // Runs after withContext returns, back on the caller's dispatcher.
        weatherManager.host.dialogManager.showDialog(
            SelectionDialog(weatherManager.host, LocationChoiceCallback(this, available))
        )
    }
}
