package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Asks for the ids of the stream's posts; [lastSync] is when the model last stored them. */
@Serializable
@SerialName("get_post_ids")
internal data class GetAllPostIdsRequest(
    val lastSync: Long,
) : WebSocketRequest()
