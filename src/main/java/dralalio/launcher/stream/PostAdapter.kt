/*
 * Shows posts in a RecyclerView, kept newest-first in a SortedList whose callback passes each
 * insert, removal, move and change on to the adapter's notify methods. Callers change `posts`
 * directly, and the adapter updates through that callback. Each row inflates the shared post_view
 * container, then puts a layout chosen by post type inside it. Vote posts get a PollViewHolder,
 * whose results view is bound with the StreamModel listener.
 */
package dralalio.launcher.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

import dralalio.launcher.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class PostAdapter(
    private val listener: StreamModel
) : RecyclerView.Adapter<PostAdapter.PostViewHolder>() {

    companion object {
        /**
         * One formatter shared by every adapter instance; it shows the date only, in the default
         * locale.
         */
        private val dateFormat: DateFormat = SimpleDateFormat.getDateInstance()
    }

    open class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: TextView = view.findViewById(R.id.postDate)
        val titleView: TextView = view.findViewById(R.id.postTitle)
        val divider: View = view.findViewById(R.id.postDivider)
    }

    class PollViewHolder(view: View) : PostViewHolder(view) {
        val voteResults: VoteResultsView = view.findViewById(R.id.voteResultsView)
    }

    inner class ItemCallback : SortedList.Callback<ClientPost>() {
        override fun compare(item1: ClientPost, item2: ClientPost): Int {
            // Negating the comparison puts larger timestamps first, so a post at 200 sorts before
            // one at 100.
            return -item1.post.timestamp.compareTo(item2.post.timestamp)
        }

        override fun areItemsTheSame(item1: ClientPost, item2: ClientPost): Boolean {
            // SortedList uses this test to replace an equal item rather than add a duplicate.
            return item1 == item2
        }

        override fun areContentsTheSame(item1: ClientPost, item2: ClientPost): Boolean {
            // Only title and timestamp are compared, so a post that differs in anything else is
            // not reported as changed.
            return item1 === item2 || (item1.post.title == item2.post.title &&
                    item1.post.timestamp == item2.post.timestamp)
        }

        override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)

        override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)

        override fun onMoved(fromPosition: Int, toPosition: Int) =
            notifyItemMoved(fromPosition, toPosition)

        override fun onChanged(position: Int, count: Int) = notifyItemRangeChanged(position, count)
    }

    val posts = SortedList(ClientPost::class.java, ItemCallback())

    /**
     * The type picks the layout in onCreateViewHolder, and any value outside 1 to 4 throws there.
     */
    override fun getItemViewType(position: Int) = posts[position].type

    override fun getItemCount() = posts.size()

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        holder.titleView.text = posts[position].post.title
        holder.dateView.text = dateFormat.format(Date(posts[position].post.timestamp))
        // The divider is hidden for the last position only, judged by itemCount when the row is
        // bound.
        holder.divider.visibility = if (position == itemCount - 1)
            View.INVISIBLE
        else
            View.VISIBLE

        // Only vote rows carry results; other types show just the title and date.
        if (holder is PollViewHolder) {
            holder.voteResults.bind(posts[position], listener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The cast requires post_view's root to be a ViewGroup so that the typed layout can be
        // added to it.
        val view = inflater.inflate(R.layout.post_view, parent, false) as ViewGroup

        val layoutId = when (viewType) {
            1 -> R.layout.post_bitmap
            2 -> R.layout.post_news
            3 -> R.layout.post_vote
            4 -> R.layout.post_text
            else -> throw IllegalArgumentException("Invalid PostType")
        }

        // Index 0 places the type-specific content ahead of post_view's existing children.
        view.addView(inflater.inflate(layoutId, view, false), 0)

        // Type 3 is the vote layout, which holds the voteResultsView that PollViewHolder looks up.
        return if (viewType != 3) // is not vote type?
            PostViewHolder(view)
        else
            PollViewHolder(view)
    }
}
