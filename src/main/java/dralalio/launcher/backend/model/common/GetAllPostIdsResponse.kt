/*
 * Models the reply holding all post ids: a status code plus an id list that may be null.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name tells it apart from other WebSocketResponse subclasses.
 */
@Serializable
@SerialName("get_post_ids")
internal data class GetAllPostIdsResponse(
    @SerialName("status") override val responseType: Int,
    @SerialName("data") val ids: List<Int>?,
) : WebSocketResponse() {
  // Printed under the serialized field names.
  override fun toString(): String = "GetAllPostIdsResponse(status=$responseType, data=$ids)"
}
