/*
 * Turns vertical drags on the home view into status-bar peek and hide requests, then into fling
 * actions when the finger lifts. The overscroll callback starts tracking only while a drag is in
 * progress. It records whether the overscroll began at the top or bottom and creates the velocity
 * tracker. onTouch feeds move events to that tracker and toggles the peek in the top zone. On up
 * or cancel it measures velocity, picks an action by zone, direction and current page, and resets
 * state.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import dralalio.launcher.R
import dralalio.launcher.ui.OverscrollHelper
import dralalio.launcher.ui.RubberBandLayout
import app.launcher.ActivityEventHub
import app.launcher.ProfileStore
import app.launcher.PageType
import app.launcher.StatusBarAction
import kotlin.math.abs

class HomeSwipeTouchListener(
    private val context: Context,
    private val launcherHost: ActivityEventHub,
    private val layout: RubberBandLayout,
    private val homeController: ProfileStore,
    private val preferences: SharedPreferences,
) : View.OnTouchListener, OverscrollHelper.OverscrollListener {

    private var anchorY = 0f
    private var firstMove = false
    private var consumed = false
    private var dragging = false
    private var peeked = false
    private var velocityTracker: VelocityTracker? = null
    /**
     * MIDDLE means no overscroll has been reported since the last release, and neither fling
     * action fires in that zone.
     */
    private var touchZone = TouchZone.MIDDLE
    private val flingThreshold: Float
    private val peekOffset: Float

    enum class TouchZone { TOP, MIDDLE, BOTTOM }

    init {
        val viewConfig = ViewConfiguration.get(context)
        // Thirty times the platform minimum fling velocity, in pixels per second, which matches
        // the 1000 ms unit passed to computeCurrentVelocity.
        flingThreshold = viewConfig.scaledMinimumFlingVelocity.toFloat() * 30.0f
        peekOffset = context.resources.getDimension(R.dimen.peek_offset)
    }

    private val isHomeSearchEnabled: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)

    override fun onOverscrollChanged(isTop: Boolean) {
        // Only the first overscroll report of a drag takes effect, because later ones see a
        // non-null tracker until release recycles and clears it; a report before any move is
        // dropped since dragging is still false.
        if (velocityTracker == null && dragging) {
            velocityTracker = VelocityTracker.obtain()
            firstMove = true
            if (isTop) {
                peeked = false
            }
            touchZone = if (isTop) TouchZone.TOP else TouchZone.BOTTOM
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (consumed) return true
                dragging = true
                if (touchZone == TouchZone.TOP) {
                    // The anchor is moved by peekOffset on each toggle so the status bar does not flicker
                    if (firstMove) {
                        // Placing the anchor peekOffset below the finger means the finger must
                        // travel further down before the first peek fires.
                        anchorY = event.y + peekOffset
                        firstMove = false
                    } else if (peeked) {
                        // Example: a peek at y=300 with peekOffset 20 sets the anchor to 280, so
                        // jitter between 280 and 300 toggles nothing and only moving above 280
                        // hides.
                        if (event.y < anchorY) {
                            launcherHost.launchActivity.tryEmit(StatusBarAction.HIDE_STATUS_BAR)
                            anchorY = event.y + peekOffset
                            peeked = false
                        }
                    } else if (event.y > anchorY) {
                        // On the search page the peek request is skipped, but peeked and the
                        // anchor still update so the next upward move behaves the same.
                        if (homeController.currentScreen.item != PageType.SEARCH) {
                            launcherHost.launchActivity.tryEmit(StatusBarAction.PEEK_STATUS_BAR)
                        }
                        anchorY = event.y - peekOffset
                        peeked = true
                    }
                }
                velocityTracker?.addMovement(event)
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Springs the layout back whether or not a tracker exists.
                layout.animateOverscroll(0.0f)
                dragging = false
                firstMove = false
                val vt = velocityTracker
                if (vt != null) {
                    vt.computeCurrentVelocity(1000)
                    // A positive value means downward motion in screen coordinates.
                    val vel = vt.getYVelocity(event.getPointerId(event.actionIndex))
                    if (abs(vel) > flingThreshold) {
                        // A downward fling from the top opens the FAB state on the search page
                        // when home search is enabled; in every other case it expands the
                        // notification shade.
                        if (vel > 0.0f && touchZone == TouchZone.TOP) {
                            if (homeController.currentScreen.item == PageType.SEARCH && isHomeSearchEnabled) {
                                homeController.openFabState()
                            } else {
                                LauncherShortcuts.expandNotificationsPanel(context)
                            }
                        } else if (vel < 0.0f && touchZone == TouchZone.BOTTOM &&
                            homeController.currentScreen.item == PageType.HOME && isHomeSearchEnabled
                        ) {
                            homeController.openDefaultScreenWithAnimation()
                        }
                    }
                    vt.clear()
                    vt.recycle()
                    // The tracker has gone back to its pool, so the reference must be nulled for
                    // onOverscrollChanged to obtain a fresh one on the next drag.
                    velocityTracker = null
                }
                touchZone = TouchZone.MIDDLE
            }
        }
        return consumed
    }

    override fun onOverscrollEnd() {}

    companion object
}
