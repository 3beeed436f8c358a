/*
 * Serializable data class holding five strings that pair an app's package and class name with icon
 * references.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses property names as encoded keys, so renaming a field breaks previously
 * stored data.
 */
@Serializable
data class CustomIconInfo(
    val appPackageName: String,
    val appClassName: String,
    val iconIPPN: String,
    val iconResourceName: String,
    val launcherIPPN: String,
)
