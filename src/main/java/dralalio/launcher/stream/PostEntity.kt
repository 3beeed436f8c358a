package dralalio.launcher.stream

/** A stored news post (the stream's Post table): its options are [VoteOptionEntity] rows. */
data class PostEntity(
    val id: Int,
    val title: String,
    val type: String,
    val flags: Int,
    val timestamp: Long,
    val imgUrl: String?,
    val content: String?
)
