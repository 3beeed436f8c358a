/*
 * Draws a translucent rounded box that moves from the closed window's bounds to a target rect
 * while fading; a ValueAnimator's fraction drives onDraw, and the animation's end removes the view
 * from its parent.
 */
package dralalio.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import app.launcher.ComponentKey

/**
 * The window of an app that closed, shrinking from where it stood to the app's row (or the middle
 * of the screen) and fading out over the home screen; it takes itself away when done.
 */
class CloseAppAnimationView(context: Context, private val from: Rect, private val to: Rect) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF }
    private val current = RectF()
    private var fraction = 0f
    /**
     * 300 ms; each update stores the fraction and invalidates so onDraw redraws.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 300
        addUpdateListener { fraction = it.animatedFraction; invalidate() }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = remove()
        })
    }

    override fun onDraw(canvas: Canvas) {
        // Edges move linearly: from.left 100, to.left 500 and fraction 0.25 give a left edge of
        // 200.
        current.set(
            from.left + (to.left - from.left) * fraction, from.top + (to.top - from.top) * fraction,
            from.right + (to.right - from.right) * fraction, from.bottom + (to.bottom - from.bottom) * fraction
        )
        // Alpha falls from 0x33 to 0; halfway it is 25.
        paint.alpha = ((1f - fraction) * 0x33).toInt()
        canvas.drawRoundRect(current, 24f, 24f, paint)
    }

    fun dismiss(animate: Boolean) {
        // animate false, or a call while it runs, cancels and removes at once; a repeated remove
        // finds no parent and does nothing.
        if (animate && !animator.isStarted) animator.start() else {
            animator.cancel()
            remove()
        }
    }

    private fun remove() {
        (parent as? ViewGroup)?.removeView(this)
    }

    companion object {
        fun show(activity: HomeActivity, request: AppCloseRequest) {
            val target = Rect()
            val itemView = request.component?.let { activity.findItemView(ComponentKey(it, null)) }
            // No visible item: the box shrinks to the container's centre, e.g. a point at (540,
            // 960) in 1080 × 1920.
            if (itemView == null || !itemView.getGlobalVisibleRect(target)) {
                val container = activity.getContentContainer()
                target.set(container.width / 2, container.height / 2, container.width / 2, container.height / 2)
            }
            val view = CloseAppAnimationView(activity, request.bounds, target)
            // Fills the container so the box can be drawn anywhere in it.
            activity.getContentContainer().addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            view.dismiss(true)
        }
    }
}
