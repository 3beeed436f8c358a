/*
 * On each animation frame, copies the animator's fraction into the controller's animationProgress,
 * clears isShowing, and redraws the controller's view.
 */
package dralalio.launcher.scrollbar

import android.animation.ValueAnimator

internal class FractionResetUpdater(
    private val animator: ValueAnimator,
    private val controller: ScrollbarController,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        controller.animationProgress = animator.animatedFraction
        controller.isShowing = false
        controller.view.invalidate()
    }
}
