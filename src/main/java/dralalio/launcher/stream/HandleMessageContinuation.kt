/*
 * Runs in a coroutine to save one post through the stream DAO. It returns Unit when vote options
 * were also written and null when the post had none.
 */
package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post
import kotlinx.coroutines.CoroutineScope

// Coroutine body of StreamModel.handleMessage: stores the post and, when present, its vote options.
internal class HandleMessageContinuation(
    private val streamModel: StreamModel,
    private val post: Post,
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        val dao = streamModel.app.database.streamDao()
        // The post row is written before any of its options.
        dao.addVote(PostEntity(post))
        val voteOptions = post.voteOptions
        return if (voteOptions != null) {
            // Each option becomes an entity keyed by its own id and the post id, with its data
            // kept as text.
            val comments = voteOptions.map { option ->
                VoteOptionEntity(option.id, post.id, option.data.toString())
            }
            dao.setComments(comments)
            Unit
        } else {
            null
        }
    }
}
