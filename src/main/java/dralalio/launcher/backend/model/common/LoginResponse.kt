/*
 * Serializable login result: a nullable sign-in token and an optional error message.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(val signInToken: String?, val err: String? = null)
