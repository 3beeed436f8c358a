/*
 * A stored vote option row linking an option id to its post and its JSON data.
 */
package dralalio.launcher.stream

data class VoteOptionEntity(
        val id: Int,
        val postId: Int,
        val data: String
)
