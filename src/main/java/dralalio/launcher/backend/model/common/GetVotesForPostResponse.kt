/*
 * A websocket response tagged get_votes, carrying a status code, a post id and vote data as int
 * keys mapped to int values.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SparseIntArray is an Android class with no built-in kotlinx serializer, so voteData needs
 * SparseIntArraySerializer, and responseType is read from and written to the JSON key status.
 */
@Serializable
@SerialName("get_votes")
data class GetVotesForPostResponse(
    @SerialName("status") override val responseType: Int,
    val id: Int,
    @Serializable(SparseIntArraySerializer::class)
    val voteData: SparseIntArray
) : WebSocketResponse()
