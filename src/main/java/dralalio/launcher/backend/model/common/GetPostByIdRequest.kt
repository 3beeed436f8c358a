/*
 * Models the request for one post, naming it by its integer id under the serial name get_post.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post")
internal data class GetPostByIdRequest(
    val id: Int,
) : WebSocketRequest()
