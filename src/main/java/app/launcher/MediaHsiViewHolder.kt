/*
 * Holds the media player row's views and keeps at most one artwork load attached to it.
 * setArtworkJob cancels any earlier load before storing a new one, setIcon cancels the pending
 * load and shows a drawable at once, and setIconDrawable drops the reference without cancelling
 * anything. The row, the play/pause button and both skip buttons all report clicks to the same
 * listener.
 */
package app.launcher

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Job

/** The media player row: the track's title and artist, its artwork, play/pause and skip buttons. */
class MediaHsiViewHolder(component: LauncherComponent, listener: ItemInfo2, parent: ViewGroup) :
    ItemAdapter.BaseViewHolder(component, listener, parent.inflateView(R.layout.include_media_player), false) {
    val title: TextView = itemView.findViewById(R.id.title)
    val subtitle: TextView = itemView.findViewById(R.id.subtitle)
    val icon: ImageView = itemView.findViewById(R.id.musicPlayPause)
    private val artwork: ImageView = itemView.findViewById(R.id.artwork)
    /**
     * Nullable because ContextCompat.getDrawable returns null when the resource cannot be loaded.
     */
    val playIcon: Drawable? = ContextCompat.getDrawable(itemView.context, android.R.drawable.ic_media_play)
    val pauseIcon: Drawable? = ContextCompat.getDrawable(itemView.context, android.R.drawable.ic_media_pause)
    private var artworkJob: Job? = null

    init {
        listener.bindClickListener(this, itemView)
        listener.bindClickListener(this, icon)
        listener.bindClickListener(this, itemView.findViewById(R.id.musicSkipNext))
        listener.bindClickListener(this, itemView.findViewById(R.id.musicSkipPrev))
    }

    /**
     * The pending load is cancelled first, so it is stopped before this drawable is shown.
     */
    fun setIcon(drawable: Drawable) {
        setArtworkJob(null)
        artwork.setImageDrawable(drawable)
    }

    /** The artwork at the end of its load. */
    fun setIconDrawable(drawable: Drawable) {
        artworkJob = null
        artwork.setImageDrawable(drawable)
    }

    /**
     * Cancelling the previous job before replacing it means a superseded load is never left
     * running under a lost reference.
     */
    fun setArtworkJob(job: Job?) {
        artworkJob?.cancel()
        artworkJob = job
    }
}
