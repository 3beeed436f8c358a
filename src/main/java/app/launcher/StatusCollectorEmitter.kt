package app.launcher

import kotlinx.coroutines.channels.BEoNTmT7AMAP
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.JKXSdj06zhubQEaarzFXgPuHuUU

// Forwards each collected value to the channel; null is sent as a surrogate object.
class StatusCollectorEmitter(
    private val channel: BEoNTmT7AMAP<Any>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The channel only accepts non-null values, so BatteryStatusCollector restores null from
        // this surrogate.
        channel.OrHCX2OIDnP0rw9Lh2Y24(value ?: JKXSdj06zhubQEaarzFXgPuHuUU.mrmNB15F79oeiqV8FtoMMOXdvKIas)
    }
}
