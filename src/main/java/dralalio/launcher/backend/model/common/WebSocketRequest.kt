/*
 * Sealed root of request types that kotlinx serialization handles polymorphically.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
sealed class WebSocketRequest
