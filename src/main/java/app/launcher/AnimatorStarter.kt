/*
 * Wraps an Animator as a Runnable, so that any code that runs Runnables can start it.
 */
package app.launcher

import android.animation.Animator

internal class AnimatorStarter(private val animator: Animator) : Runnable {

    override fun run() {
        animator.start()
    }
}
