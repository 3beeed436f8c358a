/*
 * Shows an active media session as a clickable launcher item, keeping title, subtitle, play/pause
 * state and artwork in step with the session's MediaController and the notification behind it.
 * Controller callbacks, notification rebinds and theme changes update the stored fields, then call
 * notifyPlayingChanged so fabState can refresh the item; bindHolder draws only from those fields.
 * Artwork is chosen in order: the metadata icon bitmap, then artwork loaded from the notification
 * in a coroutine, then a theme-tinted placeholder. Clicks go to the transport controls with spring
 * animations, or open the app. release undoes the callback and theme-observer registrations made
 * in init.
 */
package app.launcher

import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.core.graphics.ColorUtils
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.lifecycle.Observer
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.ViewUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaHsi(
    component: LauncherComponent,
    session: MediaSessionTracker.ActiveSession
) : BlacklistEntry(component, 6), ClickableItem, Observer<ArtworkListener> {

    private val mediaController = session.controller
    private val colorScheme = session.id
    private val transportControls = mediaController.transportControls
    private var notification = session.notification
    private var description = mediaController.metadata?.description
    private var iconDrawable: Drawable? = createIconDrawable(description)
    /**
     * Negative: the minimum fling velocity times five, negated. For example, a minimum of 50 px/s
     * gives -250, which skipTrack uses as its start velocity.
     */
    private val flingDistance = -ViewConfiguration.get(component.context)
        .scaledMinimumFlingVelocity * 5f
    /**
     * For example, a minimum of 50 px/s gives -2.5: a slight shrinking push on the play/pause
     * button's scale.
     */
    private val smallFling = -ViewConfiguration.get(component.context)
        .scaledMinimumFlingVelocity * .05f
    private var position = 0
    /**
     * Damping below 1 lets the button overshoot scale 1 before settling back on it.
     */
    private val spring = SpringForce(1f).apply {
        dampingRatio = 0.6f
        stiffness = 400f
    }
    private val skipSpring = SpringForce(0f).apply {
        dampingRatio = 0.75f
        stiffness = 200f
    }
    private val hsiType = ClockType.MUSIC_PLAYER
    private val dismissable = true
    private var artwork: Drawable? = null
    private var artworkPending = false
    private var placeholderArt: Drawable? = null
    /**
     * A null value always accepts the next playback state in updatePlaying.
     */
    private var playing: Boolean? = true
    private var artworkJob: Job? = null

    /**
     * A metadata change recomputes the description and icon bitmap; a playback change is reported
     * with trigger true.
     */
    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            description = mediaController.metadata?.description
            iconDrawable = createIconDrawable(description)
            notifyPlayingChanged(false)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            if (state != null)
                handlePlaybackState(state, true)
        }
    }

    /**
     * The starting playback state is applied with trigger false, so no host update is sent while
     * the item is being built; media notifications mark artwork as pending so the first bind loads
     * it.
     */
    init {
        mediaController.playbackState?.let { handlePlaybackState(it, false) }
        mediaController.registerCallback(callback)
        component.wallpaperManager.themeLiveDataValue.observeForever(this)
        if (notification.isMedia()) artworkPending = true
    }

    /**
     * Called when the notification behind this item has been updated.
     */
    fun bindHost(m: NotificationItem) {
        notification = m
        // A metadata icon bitmap takes priority over notification artwork, so only the
        // notification reference changes here.
        if (iconDrawable != null) return
        // Any running load captured the previous notification, so it is cancelled before the state
        // is reset.
        artworkJob?.cancel()
        artworkPending = m.isMedia()
        if (artworkPending) notifyPlayingChanged(false)
        else if (artwork != null) {
            artwork = null
            notifyPlayingChanged(false)
        }
    }

    override fun isPinned() = dismissable

    fun release() {
        mediaController.unregisterCallback(callback)
        launcher.wallpaperManager.themeLiveDataValue.removeObserver(this)
    }

    fun getPackageName() = mediaController.packageName

    /**
     * Clearable notifications give level 3; all others give 0.
     */
    override fun getLevel() = if (notification.isClearable()) 3 else 0


    fun getColorScheme() = colorScheme

    private fun handlePlaybackState(state: PlaybackState, trigger: Boolean) {
        // Buffering leaves the stored state untouched, so the last playing or paused value stays
        // shown.
        if (state.state != PlaybackState.STATE_BUFFERING) {
            updatePlaying(state.state == PlaybackState.STATE_PLAYING, trigger)
        }
    }

    /**
     * Updates the stored playback state.
     * @param play true if music is playing, otherwise paused
     * @param trigger true if a change of the state should notify the host
     */
    private fun updatePlaying(play: Boolean, trigger: Boolean) {
        // Only a real change is stored and, when trigger is set, reported.
        if (playing == null || playing != play) {
            playing = play
            if (trigger) notifyPlayingChanged(true)
        }
    }

    private fun notifyPlayingChanged(playingChanged: Boolean) {
        // The flag is inverted: playback toggles pass false, while metadata, artwork and theme
        // updates pass true.
        launcher.modelManager.fabState.onMediaHsiUpdated(this, !playingChanged)
    }

    override fun onClick(holder: ItemAdapter.BaseViewHolder, view: View) {
        when (view.id) {
            R.id.musicPlayPause -> {
                // A null or false state sends play.
                if (playing == true) transportControls.pause()
                else transportControls.play()
                // The negative start velocity makes the scale dip below 1 before the spring
                // returns it to 1.
                SpringAnimation(view, DynamicAnimation.SCALE_X).apply {
                    setSpring(spring)
                    setStartVelocity(smallFling)
                    animateToFinalPosition(1f)
                }
                SpringAnimation(view, DynamicAnimation.SCALE_Y).apply {
                    setSpring(spring)
                    setStartVelocity(smallFling)
                    animateToFinalPosition(1f)
                }
            }
            R.id.musicSkipNext -> skipTrack(true, holder.itemView)
            R.id.musicSkipPrev -> skipTrack(false, holder.itemView)
            else -> {
                launchApp(view)
            }
        }
    }

    private fun skipTrack(boolean: Boolean, view: View) {
        // In right-to-left layouts the direction flips. For example, the next button (true) with
        // isRtl true gives forward false, so skipToPrevious is sent.
        val forward = boolean xor ViewUtil.isRtl
        if (forward) transportControls.skipToNext()
        else transportControls.skipToPrevious()
        SpringAnimation(view, DynamicAnimation.TRANSLATION_X).apply {
            setSpring(skipSpring)
            // flingDistance is negative, so forward skips start with a positive velocity and
            // backward skips with a negative one; both spring back to 0.
            setStartVelocity(if (forward) -flingDistance else flingDistance)
            animateToFinalPosition(0f)
        }
    }

    private fun launchApp(view: View) {
        // Fallback chain: the notification's content intent, then the session activity, then the
        // package's launcher activity.
        if (!notification.launchContentIntent(launcher, view) &&
            !LauncherShortcuts.sendPendingIntent(context, mediaController.sessionActivity, null, view)) {
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mediaController.packageName)
            LauncherShortcuts.startActivityFromView(context, intent, view)
        }
    }

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        require(holder is MediaHsiViewHolder)
        with (holder) {
            title.text = description?.title
            subtitle.text = description?.subtitle
            val playPauseIcon = if (playing == true) pauseIcon else playIcon
            icon.setImageDrawable(playPauseIcon)
            applyArtwork(this)
        }
    }

    private fun applyArtwork(holder: MediaHsiViewHolder) {
        // Priority: metadata bitmap, then loaded or placeholder art once loading is no longer
        // pending, and otherwise start a load.
        if (iconDrawable != null) {
            holder.setIcon(iconDrawable!!)
        } else if (!artworkPending) {
            holder.setIcon(artwork ?: placeholderArt())
        } else {
            holder.setArtworkJob(launcher.launch {
                // The notification current at launch is captured, so the background load keeps
                // using it even if bindHost swaps it.
                val notification = notification
                val drawable = withContext(Dispatchers.Default) {
                    notification.loadArtwork()
                }
                // Results are applied only while the job is still active, so a load cancelled by
                // bindHost leaves the state alone.
                if (isActive) {
                    artwork = drawable
                    artworkPending = false
                    artworkJob = null
                    // iconDrawable is read again because metadata may have supplied a bitmap
                    // during the load.
                    holder.setIconDrawable(iconDrawable ?: artwork ?: placeholderArt())
                }
            }.also { artworkJob = it })
        }
    }

    override fun type() = hsiType

    /**
     * Returns null when there is no description or it has no icon bitmap.
     */
    private fun createIconDrawable(description: MediaDescription?) =
        if (description !=  null && description.iconBitmap != null) {
            BitmapDrawable(context.resources, description.iconBitmap!!)
        } else null

    /**
     * @return a placeholder to display while artwork is loading or if artwork fails to load.
     */
    private fun placeholderArt(): Drawable {
        // The placeholder is cached until onChanged clears it.
        if (placeholderArt != null) return placeholderArt!!
        val drawable = context.getDrawable(R.drawable.baseline_music_note_24)
        // The tint is the midpoint of the theme's start and end colours (blend ratio 0.5); mutate
        // keeps this tint off other users of the same drawable.
        val placeholderColorRange = launcher.wallpaperManager.themeLiveDataValue.value as ArtworkListener
        return drawable!!.mutate().apply { setTint(ColorUtils.blendARGB(placeholderColorRange.getStartColor(),
            placeholderColorRange.getEndColor(), 0.5f)) }.also { placeholderArt = it }
    }

    /**
     * Dropping the cached placeholder makes the next bind build it again with the new theme
     * colours.
     */
    override fun onChanged(value: ArtworkListener) {
        placeholderArt = null
        notifyPlayingChanged(false)
    }

    override fun onItemMoved(oldPosition: Int, targetPosition: Int) {
        // The default move handling runs only when the notification does not accept the dismiss
        // request.
        if (!notification.requestDismiss(launcher, false))
            super.onItemMoved(oldPosition, targetPosition)
    }

    override fun toString() = "AALuxRyTfOAmfV0HaoVaam6CzuU"

    companion object
}
