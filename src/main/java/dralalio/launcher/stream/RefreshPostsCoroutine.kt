/*
 * Restores tracked post ids from preferences when the model holds none, publishes posts found in
 * the local database with their comments on the main thread, and asks the model to fetch every id
 * not found locally. removeComments runs last for all tracked ids, after the cached comments have
 * been read.
 */
package dralalio.launcher.stream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshPostsCoroutine(private val streamModel: StreamModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (streamModel.postIds.isEmpty()) {
            val idsString =
                streamModel.app.preferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null)

            // Ids are stored comma-separated, so "3,7" yields 3 and 7.
            idsString?.let { streamModel.postIds.addAll(it.splitToSequence(",").map(String::toInt).toList()) }

            if (streamModel.postIds.isEmpty()) return
        }

        val newPostIds = hashSetOf<Int>()

        val postDataSource = streamModel.app.database.streamDao()

        // Populate the collection with all the posts we have locally (cached)
        postDataSource.getVotes(streamModel.postIds).forEach {
            newPostIds.add(it.id)
            var post = ClientPost(it, postDataSource.getComments(it.id), streamModel.app.json)

            // Add the post with the update
            withContext(Dispatchers.Main) {
                streamModel.posts[post.post.id] = post
                streamModel.postList.posts.add(post)
            }
        }

        val cacheMessage = "Posts found in cache: [${newPostIds.joinToString()}]"

        // Request the rest that we don't have locally
        streamModel.postIds.forEach {
            // With ids 1,2,3 and only 2 cached, 1 and 3 are requested.
            if (!newPostIds.contains(it)) {
                streamModel.requestPost(it)
            }
        }

        postDataSource.removeComments(streamModel.postIds)
    }
}
