/*
 * Models the reply to a post request: a status code plus the post, which may be null.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Uses the same serial name as the request class.
 */
@Serializable
@SerialName("get_post")
internal data class GetPostByIdResponse(
    @SerialName("status") override val responseType: Int,
    val data: Post?,
) : WebSocketResponse() {
  // Printed under the serialized field names.
  override fun toString(): String = "GetPostByIdResponse(status=$responseType, data=$data)"
}
