package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/** A post of the stream, as the server sends it ([GetPostByIdResponse]); [flagged] is the stored post's flag 1. */
@Serializable
data class Post(
    val id: Int,
    val title: String,
    val type: String,
    val flagged: Boolean,
    val timestamp: Long,
    val imgUrl: String? = null,
    val content: String? = null,
    val voteOptions: List<VoteOption>? = null,
)
