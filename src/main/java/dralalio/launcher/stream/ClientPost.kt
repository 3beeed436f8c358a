/*
 * Wraps a backend Post with an integer type code and builds it from a local title, from a backend
 * Post whose type string picks the code, or from stored entities together with their vote options.
 */
package dralalio.launcher.stream

import android.util.SparseIntArray
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption
import kotlinx.serialization.json.Json as PayloadParser

data class ClientPost(val type: Int, val post: Post) {

    companion object {
        fun createLocal(title: String, timestamp: Long): ClientPost = ClientPost(1, title, timestamp)
    }

    /**
     * This is declared outside the primary constructor, so it is left out of the data class's
     * equals, hashCode and copy.
     */
    var voteCounts: SparseIntArray? = null
    constructor(type: Int, title: String, timestamp: Long) : this(type,
            Post(0, title, "local", false, timestamp))

    /**
     * "vote" maps to 3, "giveaway" maps to 4, and every other type, including "local", maps to 2.
     */
    constructor(post: Post) : this(when (post.type) {
        "vote" -> 3
        "giveaway" -> 4
        else -> 2
    }, post)

    /**
     * This delegates to the Post constructor, so the code comes from entity.type. Flags 5 give
     * true and flags 4 give false, and an empty option list gives null options.
     */
    constructor(entity: PostEntity, list: List<VoteOptionEntity>, parser: PayloadParser) : this(Post(entity.id, entity.title, entity.type, (entity.flags and 0x01) == 0x01,
            entity.timestamp,
            entity.imgUrl, entity.content,
            if (list.isEmpty()) null else list.map {
                VoteOption(it.id, parser.parse(it.data))}))

}

/** A stored option's data is the JSON text that [HandleMessageContinuation] wrote. */
private fun PayloadParser.parse(data: String) = parseToJsonElement(data)
