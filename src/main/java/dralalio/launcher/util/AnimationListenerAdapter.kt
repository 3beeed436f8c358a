/*
 * Implements the start and repeat animation callbacks as no-ops, so subclasses only implement
 * onAnimationEnd.
 */
package dralalio.launcher.util

import android.view.animation.Animation

abstract class AnimationListenerAdapter : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
    }
}
