package dralalio.launcher.util

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation

/** Waits on a group of springs: [onEnd] runs once, when the last of them ends, with whether any of them was canceled. */
object SpringAnimations {
    fun awaitAnimations(onEnd: (Boolean) -> Unit, vararg springs: SpringAnimation) {
        var running = springs.size
        var canceled = false
        springs.forEach { spring ->
            spring.addEndListener(object : DynamicAnimation.OnAnimationEndListener {
                override fun onAnimationEnd(animation: DynamicAnimation<*>?, wasCanceled: Boolean, value: Float, velocity: Float) {
                    animation?.removeEndListener(this)
                    canceled = canceled || wasCanceled
                    if (--running == 0) onEnd(canceled)
                }
            })
        }
    }
}

/** The spring's rest position: setting it starts the spring toward it. */
var SpringAnimation.finalPosition: Float
    get() = spring.finalPosition
    set(value) = animateToFinalPosition(value)
