package dralalio.launcher.scrollbar

import android.animation.ValueAnimator

internal class FractionResetUpdater(
    private val animator: ValueAnimator,
    private val controller: ScrollbarController,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        ScrollbarController.setAnimationProgress(controller, animator.animatedFraction)
        ScrollbarController.setShowingFlag(controller, false)
        ScrollbarController.getView(controller).invalidate()
    }
}
