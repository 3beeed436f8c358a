/*
 * On each animation frame, stores the animator's fraction in the controller's animatedValue and
 * invalidates its view so it redraws.
 */
package dralalio.launcher.scrollbar

import android.animation.ValueAnimator

internal class FractionUpdateListener(
    private val animator: ValueAnimator,
    private val controller: ScrollbarController,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        controller.animatedValue = animator.animatedFraction
        controller.view.invalidate()
    }
}
