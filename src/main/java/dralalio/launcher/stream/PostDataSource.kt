/*
 * Abstract contract for fetching, storing and removing comment and vote records by integer id;
 * subclasses supply the storage.
 */
package dralalio.launcher.stream

abstract class PostDataSource {
    abstract fun getComments(postId: Int): List<VoteOptionEntity>

    abstract fun removeComments(ids: List<Int>)

    abstract fun getVotes(ids: List<Int>): List<PostEntity>

    abstract fun setComments(comments: List<VoteOptionEntity>)

    abstract fun addVote(post: PostEntity)
}
