/*
 * Serializable record of one weather condition: numeric id, description text and icon string.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class WeatherCondition(val id: Int, val description: String, val icon: String)
