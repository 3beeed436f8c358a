/*
 * FrameLayout that shifts its children vertically by a dampened overscroll offset. Nested
 * scrolling feeds raw distance through setOverscroll, RecyclerView flings reach it through the
 * edge effects from createEdgeEffectFactory, and two springs animate overscroll back to 0 through
 * OVERSCROLL_PROPERTY, whose setter redraws. overscroll is the shared state; drawChild only reads
 * it.
 */
package dralalio.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.EdgeEffectFactory
import app.launcher.AttributeUtils
import app.launcher.applySpringConfig
import dralalio.launcher.R
import kotlin.math.pow
import kotlin.math.sign

open class RubberBandLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val maxOverscroll = AttributeUtils.getDimension(context, R.dimen.maxOverscroll)
    private val returnToHomeSpring = SpringAnimation(this, OVERSCROLL_PROPERTY, 0f).apply {
        applySpringConfig(
            DEFAULT_RETURN_TO_HOME_STIFFNESS,
            DEFAULT_RETURN_TO_HOME_DAMPING,
            0f
        )
    }
    private val overscrollSpring = SpringAnimation(this, OVERSCROLL_PROPERTY, 0f).apply {
        applySpringConfig(
            DEFAULT_OVERSCROLL_STIFFNESS,
            DEFAULT_OVERSCROLL_DAMPING,
            0f
        )
    }

    var overscroll = 0f

    override fun drawChild(canvas: Canvas?, child: View?, drawingTime: Long): Boolean {
        if (overscroll != 0f && canvas != null) {
            val save = canvas.save()
            // Dampened share of the maximum offset, fixed once the overscroll passes the maximum
            val scale = Math.abs(overscroll / maxOverscroll).let {
                if (it > 1) return@let 0.19999999f
                0.8f * (1.25f * it - it.pow(1.25f))
            }
            canvas.translate(0f, maxOverscroll * scale * sign(overscroll))
            return (super.drawChild(canvas, child, drawingTime))
                .also { canvas.restoreToCount(save) }
        }
        return super.drawChild(canvas, child, drawingTime)
    }

    fun createEdgeEffectFactory(): EdgeEffectFactory = EdgeFactory()

    fun resetOverscroll() {
        // Jumps to a negative offset, then the softer return spring settles it at 0 starting from
        // rest.
        overscroll = -AttributeUtils.getDimension(context, R.dimen.defaultRubberBandOffset)
        returnToHomeSpring.apply {
            setStartVelocity(0f)
            setStartValue(overscroll)
        }
        returnToHomeSpring.start()
        invalidate()
    }

    fun animateOverscroll(velocity: Float) {
        // Skipped when there is no velocity and nothing to return.
        if (velocity == 0f && overscroll == 0f) return

        overscrollSpring.setStartVelocity(velocity)
        overscrollSpring.setStartValue(overscroll)
        overscrollSpring.start()
    }

    fun setOverscroll(scrollDiff: Int) {
        // Subtracted, so scrolling down past the end (positive dyUnconsumed) pulls the offset
        // negative; e.g. 0 minus 30 gives −30, then it is clamped to ±maxOverscroll.
        overscroll -= scrollDiff
        overscroll = overscroll.coerceAtLeast(-maxOverscroll).coerceAtMost(maxOverscroll)
        invalidate()
    }

    companion object {
        const val DEFAULT_OVERSCROLL_STIFFNESS = 525f
        /**
         * The return spring is softer than the overscroll spring (200 vs 525), with the same
         * low-bouncy damping.
         */
        const val DEFAULT_RETURN_TO_HOME_STIFFNESS = 200f
        const val DEFAULT_OVERSCROLL_DAMPING = SpringForce.DAMPING_RATIO_LOW_BOUNCY
        const val DEFAULT_RETURN_TO_HOME_DAMPING = DEFAULT_OVERSCROLL_DAMPING

        private val OVERSCROLL_PROPERTY = object : FloatPropertyCompat<RubberBandLayout>("value") {
            override fun setValue(rubberBandLayout: RubberBandLayout, value: Float) {
                rubberBandLayout.overscroll = value
                rubberBandLayout.invalidate()
            }

            override fun getValue(rubberBandLayout: RubberBandLayout): Float {
                return rubberBandLayout.overscroll
            }
        }
    }

    private inner class RubberBandEdgeEffect(context: Context?, private val direction: Float) : EdgeEffect(context) {
        /**
         * Pulls are ignored and draw returns false, so no glow is drawn; only a fling's absorb
         * velocity reaches the spring.
         */
        override fun onPull(deltaDistance: Float, displacement: Float) {}
        override fun onAbsorb(velocity: Int) {
            animateOverscroll(velocity * direction)
        }

        override fun draw(canvas: Canvas): Boolean {
            return false
        }
    }

    private inner class EdgeFactory : EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            return when (direction) {
                // The top edge gives positive velocity and the bottom negative, matching the sign
                // setOverscroll produces at each end; other edges keep the default effect.
                DIRECTION_TOP -> RubberBandEdgeEffect(context, 1f)
                DIRECTION_BOTTOM -> RubberBandEdgeEffect(context, -1f)
                else -> super.createEdgeEffect(view, direction)
            }
        }
    }
}
