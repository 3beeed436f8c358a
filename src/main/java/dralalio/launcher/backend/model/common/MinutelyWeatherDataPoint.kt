/*
 * Serializable per-minute precipitation reading, with its time read from the "dt" key; a missing
 * precipitation value defaults to 0.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class MinutelyWeatherDataPoint(
    @SerialName("dt") val timestamp: Long,
    val precipitation: Float = 0f
) {
    /**
     * Left out of serialization and computed from timestamp; e.g. dt 60 gives 60000.
     */
    @Transient
    val timestampMillis = timestamp * 1000 // API gives timestamp in seconds
}
