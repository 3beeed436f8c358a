/*
 * Maps a "vote" WebSocket message, reading its JSON "status" integer into the inherited
 * responseType.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vote")
data class VoteResponse(@SerialName("status") override val responseType: Int) : WebSocketResponse()
