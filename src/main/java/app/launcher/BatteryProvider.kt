/*
 * Listens for battery-change broadcasts, turns each one into a percentage string and a charging
 * flag, and publishes the latest one to the controller. onReceive pushes the status into a state
 * flow. A main-scope coroutine debounces that flow by 400 ms, stores the result in status and
 * calls notifyListeners. The receiver registers at construction and on setTimeout, and unregisters
 * on onStop. dispose cancels the scope and leaves the registry.
 */
package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce

class BatteryProvider(
    private val callback: AtAGlanceController,
    private val listenerRegistry: ListenerRegistry,
    private val context: Context,
) : BroadcastReceiver(),
    ScrollbarCallback {

    /**
     * The flag makes register and unregister idempotent, so repeated onStop or setTimeout calls do
     * not double-register or double-unregister.
     */
    private var registered: Boolean = false
    private val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    private val scope = MainScope()
    data class BatteryStatus(val percentage: String, val isCharging: Boolean)


    /**
     * This stays null until the first debounced value. The initial empty-percentage status can
     * itself be published if no broadcast replaces it within 400 ms.
     */
    var status: BatteryStatus? = null
        private set

    private val statusFlow = MutableStateFlow(BatteryStatus("", false))

    override fun onStop() {
        unregister()
    }
    fun dispose() {
        scope.cancel()

        listenerRegistry.removeListener(this)
        unregister()
    }

    init {
        register()
        listenerRegistry.addListener(this)
        // Coalesces rapid battery broadcasts before publishing the status.
        scope.launch {
            statusFlow.debounce(400)
                .collect {
                    status = it
                    callback.notifyListeners()
                }
        }
    }

    private fun register() {
        if (!registered) {
            context.registerReceiver(this, filter)
            registered = true
        }
    }

    private fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        // A missing scale defaults to 100, so the level is read as a percent. For example, level
        // 37 with scale 50 gives round(74.0), which is "74%".
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        BatteryStatus(
            "${Math.round(level * 100f / scale)}%",
            when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                // A full battery counts as charging. Any other status, including a missing one
                // (-1), counts as not charging.
                BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_STATUS_FULL -> true
                else -> false
            },
        ).also {
            if (statusFlow.value != it) statusFlow.value = it
        }
    }

    /**
     * Re-registers the receiver after onStop unregistered it.
     */
    override fun setTimeout(time: Long) {
        register()
    }
}
