/*
 * A websocket request tagged get_votes in serialized form, asking for the votes of the post with
 * this id.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_votes")
data class GetVotesForPostRequest(
    val id: Int
) : WebSocketRequest()
