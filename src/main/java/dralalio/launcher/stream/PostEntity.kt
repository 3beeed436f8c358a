package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post

/** A stored news post (the stream's Post table): its options are [VoteOptionEntity] rows. */
data class PostEntity(
    val id: Int,
    val title: String,
    val type: String,
    val flags: Int,
    val timestamp: Long,
    val imgUrl: String?,
    val content: String?
) {
    /** The stored form of a post from the server: its flag is the stored flag 1. */
    constructor(post: Post) : this(post.id, post.title, post.type, if (post.flagged) 0x01 else 0, post.timestamp, post.imgUrl, post.content)
}
