package app.launcher

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.JKXSdj06zhubQEaarzFXgPuHuUU

// Handles one value taken from the upstream channel: a value is kept as the latest one,
// null (channel closed) emits the pending value and marks the state as finished.
internal class BatteryStatusCollector(
    private val status: AtomicReference<Any?>,
    private val delay: MutableDelay,
    private val emitter: FlowCollector<Any?>,
    private val ref: AtomicReference<Any?>,
) : suspend (Any?) -> Unit {
    override suspend fun invoke(pendingValue: Any?) {
        when {
            // Remembers the latest received value.
            pendingValue != null -> status.set(pendingValue)
            else -> {
                // A null input flushes the remembered value, if there is one. The surrogate that
                // stands for null is turned back into null before emitting.
                status.get()?.let { value ->
                    emitter.emit(if (value == JKXSdj06zhubQEaarzFXgPuHuUU.mrmNB15F79oeiqV8FtoMMOXdvKIas) null else value)
                }
                status.set(JKXSdj06zhubQEaarzFXgPuHuUU.lMZsoL1Od45zQy0moGtxwW)
            }
        }
    }
}
