package dralalio.launcher.stream

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.serialization.json.JsonPrimitive

/** A poll's options, each with its count of votes once the model has them (it is asked for them until then). */
class VoteResultsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    fun bind(post: ClientPost, model: StreamModel) {
        removeAllViews()
        val counts = post.voteCounts
        if (counts == null) model.requestVotesForPost(post.post.id)
        post.post.voteOptions.orEmpty().forEach { option ->
            val label = (option.data as? JsonPrimitive)?.content ?: option.data.toString()
            addView(TextView(context).apply { text = if (counts == null) label else "$label: ${counts[option.id]}" })
        }
    }
}
