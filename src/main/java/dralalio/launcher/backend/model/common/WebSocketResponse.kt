package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Sealed, so serializable subclasses decode by type discriminator without module registration.
 */
@Serializable
/**
 * Common sealed class for all server responses delivered via WebSocket.
 */
sealed class WebSocketResponse {
    /**
     * The response type that indicates the content inside the response.
     */
    public abstract val responseType: Int
}
